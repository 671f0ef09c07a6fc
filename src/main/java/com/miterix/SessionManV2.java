/*
 * Tracks app usage sessions through one shared instance and saves them as JSON under
 * "sessionmanv2"; an older serialized session file is read only to carry over the device birthday.
 * Callers run initialize() first, which restores saved state, then start(): it does a fresh start,
 * resumes the session at index, or closes that session at its pause time and appends a new one.
 * pause() and close() update the session at index and save the state. The birthday is held in
 * milliseconds here and in seconds by PhoenixTime. start() and close() return pooled maps keyed by
 * the constants below.
 */
package com.miterix;

import android.content.Context;
import android.util.Log;

import com.cynovik.DeviceSpy;
import com.cynovik.FileSystem;
import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.SaveFileHelper;
import com.miterix.interfaces.ResponseListener;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class SessionManV2 {

    /**
     * Keys of the maps from buildStartMap and buildClosedMap; "prev" always holds the session
     * before the one under "start" or "closed".
     */
    public static final String KEY_START = "start";
    public static final String KEY_CLOSED = "closed";
    public static final String KEY_PREV = "prev";
    /**
     * Created on the first getInstance() call and shared from then on.
     */
    private static SessionManV2 instance;
    private static String clientKey;

    //  -- TIME --
    private long birthDayMillis;        // our birthday
    private long oldBirthDay;            // birthday from the legacy session file, for migration support
    /**
     * Cached by isBornToday() and read only by toString().
     */
    private boolean bornToday;

    //  -- SESSIONS --
    private int eventCount;             // counter for logged events

    /**
     * Only restoreFromJson trims the list to this size; start() appends without checking it.
     */
    private final int maxSessions = 4;
    private Session currentSession;
    private Session previousSession;
    private int index = 0;               // position of the current session in sessions
    private ArrayList<Session> sessions = new ArrayList<>();   // recent sessions, trimmed to maxSessions on restore

    /**
     * It is false at the start of each process, so the first start() after a restore never
     * resumes; it begins a new session after the restored one.
     */
    private transient boolean alreadyStarted;   // whether a session was started during this process lifetime
    private boolean existingSession;  // whether saved sessions were restored or a session was started
    /**
     * Set by initialize(); SaveFileHelper needs it to load and save "sessionmanv2".
     */
    private Context context;
    private String clientVersion;


    public SessionManV2() {
    }

    /**
     * Takes a map from InternalPools, so the caller gets a pooled instance rather than a new one.
     */
    private KoreHashMap<String,Object> buildClosedMap(Session s,Session p) {
        KoreHashMap<String,Object> st = InternalPools.getMap();
        st.put(KEY_CLOSED,s);
        st.put(KEY_PREV,p);
        return st;
    }

    private KoreHashMap<String,Object> buildStartMap(Session s,Session p) {
        KoreHashMap<String,Object> st = InternalPools.getMap();
        st.put(KEY_START,s);
        st.put(KEY_PREV,p);
        return st;
    }

    //  -- METHODS: CONSTRUCTOR, UNIQUES, UTILITIES --

    private long currentTime() {
        // Session timestamps come from getTimeNow, while the birthday uses getLocalTime.
        return PhoenixTime.getTimeNow();
    }


    /**
     * @return true if the session index is out of range
     */
    private boolean validateIndex(){

        // For example, after a failed restore the list is empty and index is 0, so 0 >= 0 reports
        // an error.
        if (index<0 || index>= sessions.size()){
            PhoenixErrorChecker.onException("detectInitError",index + " "+ sessions.size(),new Exception());
            Konsole.v("SessionMan","(init error) we're still seeing the code stripping issue...");
            return true;
        }
        return false;
    }

    /**
     * Every value is read into locals first and copied to the fields only after all reads succeed,
     * so a missing key throws, returns false and leaves the fields untouched; previousSession is
     * the only optional key.
     */
    private boolean restoreFromJson(){

        try {
            JSONObject dataObject = SaveFileHelper.loadDataAsJSONObject(context, "sessionmanv2");

            if (dataObject == null) {
                return false;
            }

            Session currentSession = SessionManSerializer.getSession(dataObject.getJSONObject("currentSession"));

            Session previousSession = null;
            if (dataObject.has("previousSession")) {
                previousSession = SessionManSerializer.getSession(dataObject.getJSONObject("previousSession"));
            }

            int index = dataObject.getInt("index");
            long birthDayMillis = dataObject.getLong("birthDay");

            ArrayList<Session> sessions = SessionManSerializer.getSessions(dataObject.getJSONArray("sessions"));

            this.currentSession = currentSession;
            this.previousSession = previousSession;
            this.index = index;
            this.birthDayMillis = birthDayMillis;
            this.sessions = sessions;


            // Drops the oldest entries and points index at the last kept one; six restored
            // sessions become four with index 3.
            while (this.sessions.size() > maxSessions) {
                this.sessions.remove(0);
                this.index = maxSessions - 1;

            }

            return true;

        } catch (Exception e) {
            String error = e.getMessage();
            return false;
        }


    }

    /**
     * Only the birthday is taken from the legacy file; its sessions are not carried over. It
     * returns false when the file can't be read, is absent or holds another type.
     */
    private boolean restoreFromFile(){
        try {
            Object objact;
            try {
                objact = FileSystem.tryReadSerializable("/fnx/sessions");
            } catch (Exception e) {
                Log.e("SessionMan",e.getMessage(),e);
                return false;
            }

            if (objact == null) return false;

            SessionMan to = toSessionMan(objact);
            if (to == null) return false;
            oldBirthDay = to.getBirthDay();
            return true;

        }catch (Exception e) {
            // Resetting to 0 makes doFreshStart use the local time as the birthday.
            oldBirthDay = 0;
            Log.e("SessionMan","error deserialize "+e.getMessage(),e);
            return false;
        }
    }

    private boolean saveState(){
        clientVersion = PhoenixCloud.getInstance().getClientVersion();
        if (sessions.isEmpty()) sessions = new ArrayList<>();
        // Keeps index inside the list before writing; index 5 with four sessions is saved as 1,
        // and an empty list saves 0.
        index = sessions.isEmpty() ? 0 : index % (sessions.size());

        try {
            JSONObject dataObject = SessionManSerializer.toJSONObject(currentSession,previousSession, index, birthDayMillis, sessions);
            return SaveFileHelper.save(context, "sessionmanv2", dataObject);
        } catch (Exception e) {
            String error = e.getMessage();
            Log.e("SessionMan","serialize error",e);
            return false;
        }
    }


    @Nullable
    private SessionMan toSessionMan(Object object) {
        // Returns null for any other type, so restoreFromFile treats a foreign object like a
        // missing file.
        if (object instanceof SessionMan) {
            return (SessionMan) object;
        }
        return null;
    }

    /**
     * Picks the birthday in this order: a birthday already stored in PhoenixTime (seconds), then
     * the legacy birthday, then the local time. It then asks the server to sync it and finally
     * replaces the session list with one new session.
     */
    private void doFreshStart(long inTime) {
        this.birthDayMillis = PhoenixTime.getLocalTime();
        Log.e("SessionMan","Do Fresh Start Old :"+oldBirthDay);
        if (oldBirthDay > 0){
            birthDayMillis = oldBirthDay;
        }

        // fall back to the local birthday (in seconds) when none is known yet
        long birthday = PhoenixTime.getBirthDay();

        if(birthday <= 0){
            // Converts milliseconds to the seconds PhoenixTime stores; 5000 ms becomes 5.
            birthday = birthDayMillis / 1000;
            PhoenixTime.setBirthDay(birthday);
        }

        // The reply arrives later, so the fields below may change after doFreshStart has returned;
        // a birth_date from the server overrides the local choice.
        PhoenixCloud.getEndpoints().syncBirthDate(DeviceSpy.getUDID(), birthday, new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        long birthDate = json.getLong("birth_date");
                        // The server sends seconds; the field keeps milliseconds.
                        birthDayMillis = birthDate * 1000;
                        PhoenixTime.setBirthDay(birthDate);
                        PhoenixThread.execute(() -> {
                            applyBirthDate(birthDate);
                        });

                    } catch (Exception ex) {
                        Log.e("SessionMan","error birthday",ex);
                        ex.getMessage();
                    }
                }
            }

            private void applyBirthDate(long date) {
                Schema.overrideBase(Schema.Base.BIRTH_DATE, date);
                // Passes a method reference, so whether the device is new is worked out when the
                // value is read, not now.
                Schema.overrideBase(Schema.Base.DEVICE_NEW, SessionManV2.this::isBornToday);
                PhoenixCloud.getLogQueue().remapBirthDate(date);
            }

            // On failure the locally chosen birthday stays in place.
            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {

            }

            @Override
            public void onQueued() {

            }
        });

        // The list is emptied before the Session is built, so the first session always gets
        // position 0.
        this.index = 0;
        this.sessions = new ArrayList<>();
        this.currentSession = new Session(inTime, sessions.size());
        this.sessions.add(this.currentSession);
        this.alreadyStarted = true;
        Konsole.e("SessionMan","doFreshStart "+sessions.size());
    }


    public static SessionManV2 getInstance() {
        if (instance == null) {
            instance = new SessionManV2();
        }

        return instance;
    }


    /**
     * Closes the current session and saves the session state.
     */

    public KoreHashMap<String,Object> close() {
        // the index can be out of range if initialization failed
        if (validateIndex()){
            // Callers must handle a null map here; nothing is closed or saved.
            currentSession = null;
            previousSession = null;
            return null;
        }
        long closeTime = currentTime();
        Konsole.e("SessionMan","session closing : " + closeTime);
        // tryClose returns false for a session that is already closed; the state is saved either
        // way.
        if (!sessions.get(index).tryClose(closeTime)) {
            Konsole.w("SessionMan","(state error) FNX tried to double Close() a session.");
        }else{
            Konsole.e("SessionMan","Session Closed");
        }

        if(!saveState()){
            Konsole.e("SessionMan","(on Close) FNX failed to serialize sessions via Kore.Filesystem :(");
        }else{
            Konsole.e("SessionMan","Session Saved");
        }

        // Uses the currentSession and previousSession fields rather than the list entry at index.
        return buildClosedMap(currentSession,previousSession);
    }

    /**
     * helper to find a session by index
     *
     * @param Id to locate in the list
     * @return True if found, else False
     */
    public boolean find(int Id) {
        boolean Found = false;

        for (int i = 0; i < sessions.size(); i++) {
            // Matches the Session's own index field, not its position in the list.
            if (sessions.get(i).index == Id) {
                Found = true;
                break;
            }
        }

        new Session(PhoenixTime.getTimeNow(),Id);

        return Found;
    }

    /**
     * Our Birthday Accessor
     *
     * @return the device birthday
     */
    public long getBirthDay() {

        // Returns seconds, preferring the value PhoenixTime holds over birthDayMillis / 1000.
        long birthday = PhoenixTime.getBirthDay();

        if(birthday>0){
            return birthday;
        }

        long ret = birthDayMillis / 1000;
        return ret;
    }

    /**
     * Our Current Session Accessor
     *
     * @return the Current session
     */
    public Session getCurrentSession() {
        // With an empty list it returns a placeholder session at time 0 instead of failing.
        if (sessions.size() == 0 || sessions.size() < index) {
            return new Session(0L, 0);
        }
        return sessions.get(index);
    }

    /**
     * Our Previous Session Accessor
     *
     * @return the Previous session
     */
    public Session getPreviousSession() {
        // At index 0 the result is always a placeholder, even when previousSession is set; at
        // index 2 it is the list entry at 1.
        if (index == 0){
            return new Session(0L, 0);
        } else {
            return (index-1 < sessions.size()) ? sessions.get(index-1) : previousSession != null ? previousSession : new Session(0L, 0);
        }
    }

    /**
     * Our Session Accessor
     *
     * @return All Sessions
     */
    public ArrayList<Session> getSessions () {
        // Returns the live list, so changes made by callers affect what is saved.
        return sessions;
    }

    /**
     * EventCount generator
     *
     * @return the incremented event count
     */
    public int incrementEventCount() {
        // eventCount is not saved, so the count restarts from 0 in each process.
        return ++eventCount;
    }

    /**
     * Restores the saved session state, falling back to the legacy session file for the birthday.
     */
    public void initialize(Context context,String clientKey) {
        this.context = context;
        this.clientKey= clientKey;
        // The legacy file is read only when no JSON state exists; existingSession then stays
        // false, so start() does a fresh start that can use the legacy birthday.
        existingSession = restoreFromJson();
        if (!existingSession) {
            restoreFromFile();
        }

        PhoenixErrorChecker.sessionManDeserialized();
    }

    /**
     * Born Today Accessor
     *
     * @return true if the device birthday is today
     */
    public boolean isBornToday() {

        // PhoenixTime holds seconds, so the value is scaled to milliseconds before comparing; when
        // it is unset the birthDayMillis field is used instead.
        long birthDate = PhoenixTime.getBirthDay()*1000;

        if(birthDate<1)
            birthDate=birthDayMillis;

        bornToday = PhoenixTime.isSameDay(birthDate,PhoenixTime.getLocalTime());
        return bornToday;
    }

    public Session pause() {
        // The no-argument form always saves after pausing.
        return pause(true);
    }

    public void save() {
        saveState();
    }

    /**
     * Pauses the current session and, if requested, saves the session state.
     */
    public Session pause(boolean isStop) {
        // Reads the list at index directly, so start() must have created a session first; passing
        // false pauses without saving.
        long pauseTime = currentTime();
        Konsole.v("SessionMan","session pausing : " + pauseTime);
        // tryPause returns false when the session is already paused.
        if (!sessions.get(index).tryPause(pauseTime)) {
            Konsole.w("SessionMan","(state error) FNX tried to double Pause() a session.");
        }else{
            Konsole.e("SessionMan","Session Paused");
        }

        if(isStop){
            if(!saveState()){
                Konsole.e("SessionMan","(on Pause) FNX failed to serialize sessions via Kore.Filesystem :(");
            }else{
                Konsole.e("SessionMan","Session Saved");
            }
        }

        return sessions.get(index);
    }

    /**
     * Starts a fresh session, resumes the current one, or starts a new one after it.
     */
    public KoreHashMap<String,Object> start() {

        long currentTime = currentTime();

        String info = "existingSession:" + existingSession + " alreadyStarted" + alreadyStarted + " session size:" + sessions.size() + " mIndex:" + index;

        // No restored state or an empty list means a fresh start, with no previous session in the
        // returned map.
        if (existingSession == false || sessions.size() == 0) {
            existingSession = true;
            doFreshStart(currentTime);
            alreadyStarted = true;
            info += " doFreshStart:[" + currentSession + "] s:[" + sessions.size() + "]";

            PhoenixErrorChecker.debugStartSession(info);

            return buildStartMap(currentSession, null);
        }

        else if(alreadyStarted && !sessions.get(index).isClosedOrExpired(currentTime)){
            if (!sessions.get(index).tryResume(currentTime)) {
                Konsole.w("SessionMan","(state error) FNX tried to double Start() a session. "+sessions.size());
                currentSession = sessions.get(index);
                info += " session double start:" + currentSession + " " + sessions.size();
                PhoenixErrorChecker.debugStartSession(info);
                // The same session is returned under both keys, since nothing new was started.
                return buildStartMap(currentSession, currentSession);

            }else{
                Konsole.e("SessionMan","Session Resumed "+sessions.size());
                Session resumed = sessions.get(index);
                info += " session resumed:" + resumed + " " + sessions.size();
                PhoenixErrorChecker.debugStartSession(info);
                return buildStartMap(resumed, resumed);
            }
        }else{
            alreadyStarted = true;
            // Ends the old session at its last pause time rather than now, and links the new
            // session to it through previous.ID.
            sessions.get(index).tryCloseAtPause(currentTime);
            Session previous = sessions.get(index);
            Session started = new Session(currentTime, sessions.size(),previous.ID);
            sessions.add(started);
            previousSession = previous;
            currentSession = started;
            // After the append, index points at the new entry; with two sessions and index 1 the
            // new session sits at 2 and index becomes (1 + 1) % 3 = 2.
            index = (index + 1) % sessions.size();
            Konsole.e("SessionMan","Session Started "+sessions.size());
            info += " session started:" + started + " " + sessions.size();
            PhoenixErrorChecker.debugStartSession(info);

            return buildStartMap(started, previous);
        }
    }

    @Override
    public String toString() {
        // Handles null fields so it can be logged at any stage.
        String cs = currentSession != null ? currentSession.toString() : "null current";
        String ps = previousSession != null ? previousSession.toString() : "null prev";
        int ss = sessions != null ? sessions.size() : 0;

        String ret = " c:" +cs + " p:"+ ps +  " bt:" + bornToday + " bd:" + birthDayMillis + " ec:" + eventCount + " i:" + index + " ss:" + ss+ " hes" + existingSession + " as:" + alreadyStarted;
        return ret;
    }
}
