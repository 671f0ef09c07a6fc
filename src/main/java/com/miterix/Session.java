/*
 * Tracks one app session as start and pause timestamps in milliseconds, together with a close
 * time, the last update time and an expiry. While running, starts holds one more entry than
 * pauses; while paused, both hold the same number. The constructor, tryPause and tryResume keep
 * that shape and refresh the expiry. tryClose and tryCloseAtPause set closed once; after that
 * isClosedOrExpired is true and calcDuration measures up to the close.
 */
package com.miterix;

import androidx.annotation.NonNull;

import com.cynovik.KoreTimeUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class Session implements Serializable {

    private static final long serialVersionUID = 1707568563289097704L;
    public String ID;
    public String previousID;
    public int index;
    public long updated;
    public ArrayList<Long> starts;
    public ArrayList<Long> pauses;
    public long closed;
    public long expiry;

    public Session(long now, int i) {
        this(now, i, null);
    }

    // expires after the grace interval, but no later than the end of the current UTC day
    private static long computeExpiry(long updated) {
        long unstitchedExpiry = updated + PhoenixCloud.graceInterval.toMillis();
        long endOfDay = KoreTimeUnit.toMillis(TimeUnit.DAYS, 1) + updated;
        // Rounds down to a whole number of days in milliseconds, giving the UTC midnight after
        // updated. For example, at 23:50 UTC with a 30-minute grace, 00:20 is not below midnight,
        // so midnight is returned.
        long horizon = endOfDay - endOfDay % 86400000L;
        // The >= updated test falls back to the horizon when the grace interval is negative or the
        // sum overflows.
        return (unstitchedExpiry >= updated && unstitchedExpiry < horizon) ? unstitchedExpiry : horizon;
    }

    /**
     * Active time up to atMillis, or up to closed when it is set. For example, starts [0, 10000],
     * pauses [4000] and atMillis 15000 give 4000 + 5000 = 9000. Negative spans count as 0.
     */
    public long calcDuration(long atMillis) {

        if (starts.size() == 0) {
            return 0;
        }

        if (closed > 0) {
            atMillis = closed;
        }

        // no pauses: duration since the first start
        if (pauses.size() == 0) {
            // Without pauses the result is neither clamped nor capped at a day.
            return atMillis - starts.get(0);
        }

        long sum = 0;
        for (int i = 0; i < pauses.size(); i++) {
            sum += Long.max(pauses.get(i) - starts.get(i), 0);
        }

        if (starts.size() > pauses.size()) {
            sum += Long.max(atMillis - starts.get(starts.size() - 1), 0);
        }

        //return at most one day
        return Long.min(sum, KoreTimeUnit.toMillis(TimeUnit.DAYS, 1));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Session)) {
            return false;
        }
        Session that = (Session) obj;
        // Equality and hash include updated as well as ID, so both change whenever a try method
        // updates the session.
        return this.updated == that.updated && this.ID.equals(that.ID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(updated, ID);
    }

    public long getClosedAt() {
        return closed;
    }

    public long getFirstStart() {
        if (starts.size() == 0) {
            return 0;
        }
        return starts.get(0);
    }

    public int getHashCode() {
        return hashCode();
    }

    public long getLastNow() {
        return updated;
    }

    public long getLastPause() {
        if (pauses.size() == 0) {
            return 0;
        }
        return pauses.get(pauses.size() - 1);
    }

    public long getLastStart() {
        if (starts.size() == 0) {
            return 0;
        }
        return starts.get(starts.size() - 1);
    }

    /**
     * Returns the first start, not a day boundary.
     */
    public long getToday() {
        return getFirstStart();
    }

    public boolean isClosedOrExpired(long now) {
        if (closed > 0) {
            return true;
        }
        return now >= expiry;
    }

    public boolean isDefault() {
        return starts.isEmpty();
    }

    public boolean isFirst() {
        return index == 0;
    }

    public boolean isPaused() {
        // Also true for a session with no starts.
        return pauses.size() == starts.size();
    }

    public boolean isStitched() {
        return starts.size() > 1;
    }

    @Override
    @NonNull
    public String toString() {
        int s = (starts != null) ? starts.size() : 0;
        int p = (pauses != null) ? pauses.size() : 0;
        return " id:" + ID + " pid:" + previousID + " i:" + index + " ss:" + s + " ps:" + p + " c:" + closed + " u:" + updated + " e:" + expiry;
    }

    public boolean tryClose(long atMillis) {
        if (closed != 0) {
            return false;
        }

        updated = atMillis;
        closed = atMillis;
        return true;
    }

    /**
     * Closes at the last recorded pause rather than at atMillis. It needs at least one pause, and
     * the first pause must be non-zero.
     */
    public boolean tryCloseAtPause(long atMillis) {
        if (closed != 0 || pauses.size() == 0 || pauses.get(0) == 0) {
            return false;
        }

        closed = getLastPause();
        updated = atMillis;
        return true;
    }

    public boolean tryPause(long atMillis) {
        int s = starts.size();
        int p = pauses.size();

        // While running, a pause is appended. While already paused, the last pause moves to
        // atMillis. Any other shape fails.
        if (p == s - 1) {
            expiry = computeExpiry(atMillis);
            updated = atMillis;
            pauses.add(p, atMillis);
            return true;
        } else if (p == s) {
            expiry = computeExpiry(atMillis);
            updated = atMillis;
            pauses.set(pauses.size() - 1, atMillis);
            return true;
        }

        return false;
    }

    public boolean tryResume(long atMillis) {
        int s = starts.size();
        int p = pauses.size();

        // Resumes only from the paused shape; closed is not checked.
        if (s != p) {
            return false;
        }

        updated = atMillis;
        starts.add(s, atMillis);
        expiry = computeExpiry(atMillis);
        return true;
    }

    /**
     * Every session begins running, with a single start at now, a new random ID and an expiry
     * computed from now.
     */
    public Session(long now, int i, @Nullable String linkPreviousId) {
        ID = UUID.randomUUID().toString();
        previousID = linkPreviousId;
        index = i;
        updated = now;
        starts = new ArrayList<>();
        starts.add(now);
        pauses = new ArrayList<>();
        closed = 0;
        expiry = computeExpiry(now);
    }

}
