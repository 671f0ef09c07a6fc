/*
 * Buffers log maps in memory, sends them to endpoints in batches, and writes them to or reloads
 * them from disk files. Incoming maps pass through receive or receiveBatch into logs. takeBatch
 * copies up to batchSize entries, markQueued moves them into inflightLogs, and releaseSentBatch or
 * requeueBatch settles them once a response arrives; batchPending keeps a second batch from being
 * taken in between. List changes are expected on the PhoenixThread executor, which
 * assertOnExecutor checks when PhoenixCloud.isDebug is true. A Timer drives periodic posting
 * through PostRoutineTask, and an EgressFailurePolicy decides whether unsent logs go to disk, are
 * dropped, or stay queued.
 */
package com.miterix;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.cynovik.DeviceInfo;
import com.cynovik.FileSystem;
import com.cynovik.FileSystemAsync;
import com.cynovik.GsonUtility;
import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.networkutil.NetworkUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.annotation.Nullable;

import okhttp3.Call;

import org.json.JSONObject;

public class LogQueue {
   /**
    * Static, so every LogQueue shares it. It guards only reads and resets of loadFuture, which the
    * disk executor's listener and other threads both touch.
    */
   private static final Object lock  = new Object();

   private Call    postCall;
   private Timer   postTimer;
   private ListenableFuture loadFuture;
   private String  diskDirectory;
   /**
    * Set by markQueued and cleared by releaseSentBatch or requeueBatch. While it is true,
    * postBatch and PostRoutineTask take no new batch.
    */
   boolean         batchPending = false;
   /**
    * The largest number of logs per batch. It is also the pending count at which enqueue calls
    * expeditePostingQueue; a value below 1 turns that trigger off.
    */
   int             batchSize;
   boolean         canSendFreely = false;
   private long    postInterval;
   /**
    * Holds the hashCode of each uuid that receive has accepted. A log whose uuid hash is already
    * here is not enqueued. Only clearAll empties it.
    */
   private HashSet seenUuids     = new HashSet();

   private StringBuilder logBuffer;
   /**
    * The pending queue, read directly by PostRoutineTask. inflightLogs holds entries handed to a
    * request and not yet released or requeued.
    */
   List logs         = new PhoenixList();
   private List inflightLogs = new PhoenixList();

   public LogQueue(@NonNull String directory, long postInterval, int batchSize) {
      this.diskDirectory = directory;
      this.logBuffer = new StringBuilder();
      this.batchSize = batchSize;
      this.postInterval = postInterval;
   }

   /**
    * Writes the whole logs list to one JSON file under diskDirectory, named after
    * System.currentTimeMillis(). Logs are cleared only when removeLogs was asked for and the write
    * succeeded. A successful write also cancels any disk load in progress.
    */
   private void writeToDisk(boolean removeLogs) {
      Konsole.d(
         "LogQueue", "blitToDisk " + removeLogs + " " + logs.size()
      );
      // With nothing to write, cleanup still runs, so a removal request is still honored.
      if (logs.size() == 0) {
         cleanUpAfterBlit(removeLogs);
      } else {
         try {
            if (FileSystem.tryWriteJson(
               diskDirectory + "/" + System.currentTimeMillis(), logs
            )) {
               stopLoadingFromDisk();
            } else {
               // A failed write keeps the logs in memory even when removal was requested. An
               // exception does the same.
               removeLogs = false;
            }
         } catch (Exception e) {
            Konsole.e("LogQueue", "blit error : " + e.getMessage(), e);
            removeLogs = false;
         }
         cleanUpAfterBlit(removeLogs);
      }
   }

   /**
    * Empties the pending list, the in-flight list and the uuid set, so uuids seen earlier will be
    * accepted again.
    */
   private void clearAll() {
      Konsole.d("LogQueue", "drop");
      logs.clear();
      inflightLogs.clear();
      seenUuids.clear();
   }

   /**
    * Returns every in-flight log to the pending list, appending rather than inserting at the head
    * as requeueBatch does. When logs is empty the two lists are swapped instead of copied.
    * batchPending is left unchanged.
    */
   private void reclaimPending() {
      if (inflightLogs.size() == 0) {
         return;
      }
      if (logs.size() == 0) {
         List swap    = logs;
         logs         = inflightLogs;
         inflightLogs = swap;
      } else {
         logs.addAll(inflightLogs);
         inflightLogs.clear();
      }
   }

   /**
    * The completion listener nulls loadFuture whether the task finishes or is cancelled. That is
    * what lets startLoadingFromDisk begin another load later.
    */
   private void loadFromDiskAsync() {
      // When local collection is disabled nothing is submitted and loadFuture stays null.
      if (PhoenixCloud.isLocalCollectionDisabled()) {
         return;
      }
      ListeningExecutorService executorService =
      FileSystemAsync.executorService;
      (loadFuture = executorService.submit(() -> loadLogsFromDisk())).addListener(new Runnable() {
         @Override
         public void run() {
            clearLoadFuture();
         }
      }, executorService);
   }

   /**
    * Reads each file in diskDirectory as a JSON list, schedules each non-null list for
    * receiveBatchAsync on PhoenixThread, and deletes the file either way. A file whose read or
    * cast throws is logged and left on disk. FALSE is returned only when listing fails, including
    * a null array from getFiles, which makes files.length throw.
    */
   private Boolean loadLogsFromDisk() {
      try {
         File[] files   =
            FileSystem.getFiles(diskDirectory);
         int    _length =
            files.length;
         Konsole.d(
            "LogQueue",
            "LOAD FROM DISK ROUTINE : files:" + _length
         );
         for (File file : files) {
            try {
               ArrayList list    =
                  (ArrayList) FileSystem.tryReadJSON(
                     file.getPath(), null
                  );
               if (list == null) {
                  Konsole.d(
                     "LogQueue", "LOAD FROM DISK ROUTINE : NULL LIST"
                  );
                  file.delete();
               } else {
                  PhoenixThread.execute(
                     () -> receiveBatchAsync(list)
                  );
                  // The file is deleted right after scheduling, so from here on these logs exist
                  // only in memory.
                  file.delete();
               }
            } catch (Exception e) {
               Konsole.e(
                  "LogQueue",
                  "load error : " + e.getMessage(),
                  e
               );
            }
         }
         return Boolean.TRUE;
      } catch (Exception e) {
         return Boolean.FALSE;
      }
   }

   /**
    * Math.abs makes the 30000 ms window hold whichever way the clock differs. For example, a fetch
    * started 12000 ms ago with no result is pending, while one started 31000 ms ago is not, so
    * sending waits about 30 s at most for GeoIP.
    */
   final boolean isGeoIpPending() {
      return DeviceInfo.GeoIP.getLastFetchedAt() == 0 && Math.abs(
         System.currentTimeMillis() - DeviceInfo.GeoIP.getStartedFetchAt()
      ) < 30000;
   }

   /**
    * Parses JSON text through the shared Gson instance. Malformed text throws, and receiveBatch
    * catches and reports it.
    */
   private KoreHashMap stringToMap(String input) {
      Type type =
         new TypeToken<KoreHashMap>() {}.getType();
      return (KoreHashMap) GsonUtility.gson.fromJson(
         input, type
      );
   }

   /**
    * Converts by way of the JSONObject's string form, reusing the same Gson parsing as
    * stringToMap.
    */
   private KoreHashMap jsonToMap(JSONObject input) {
      Type type =
         new TypeToken<KoreHashMap>() {}.getType();
      return (KoreHashMap) GsonUtility.gson.fromJson(
         String.valueOf(input), type
      );
   }

   final boolean isLoadingFromDisk() {
      synchronized (lock) {
         return loadFuture != null && !loadFuture.isDone();
      }
   }

   /**
    * Copies the first min(max, size) entries without removing them; markQueued removes them later.
    * For example, 7 logs with max 5 gives entries 0 to 4, and 3 logs with max 5 gives all 3. An
    * empty list returns null, and a max of 0 or less returns an empty list.
    */
   final List takeBatch(List queueLogs, int max) {
      assertOnExecutor();
      if (queueLogs.size() < 1) {
         return null;
      } else {
         int size = queueLogs.size();
         if (max > size) {
            max = size;
         }
         List batch = new ArrayList<KoreHashMap>();
         for (int i = 0; i < max; ++i)
            batch.add((KoreHashMap) queueLogs.get(i));
         return batch;
      }
   }

   final void markQueued(List batch) {
      assertOnExecutor();
      batchPending = true;
      logs.removeAll(batch);
      inflightLogs.addAll(batch);
   }

   /**
    * Returns each map of the batch to InternalPools, so callers must not use those maps
    * afterwards.
    */
   final void releaseSentBatch(List batch) {
      assertOnExecutor();
      inflightLogs.removeAll(batch);
      Iterator it = batch.iterator();
      while (it.hasNext())
         InternalPools.returnMap((KoreHashMap) it.next());
      batchPending = false;
   }

   final void requeueBatch(List batch) {
      assertOnExecutor();
      // Inserting at index 0 keeps the batch's order and makes it the next batch taken.
      logs.addAll(0, batch);
      inflightLogs.removeAll(batch);
      batchPending = false;
   }

   /**
    * When PhoenixCloud.isDebug() is false, calls from any thread go ahead unchecked. In debug, a
    * call from outside the executor throws a RuntimeException naming the thread.
    */
   private void assertOnExecutor() {
      if (!PhoenixCloud.isDebug()) {
         return;
      }
      Konsole.d(
         "LogQueue",
         "" + PhoenixThread.isCurrentThreadInExecutor()
      );
      if (!PhoenixThread.isCurrentThreadInExecutor()) {
         throw new RuntimeException(
            "receive running in thread : " +
            Thread.currentThread().getName()
         );
      }
   }

   private void enqueue(KoreHashMap log) {
      logs.add(log);
      // For example, with batchSize 20 the 20th pending log asks for an early post, and so does
      // every log after it while the count stays at 20 or more.
      if (batchSize >= 1 &&
         logs.size() >= batchSize) {
         expeditePostingQueue();
      }
   }

   /**
    * The disk flag wins. With BLIT_TO_DISK, logs are written and cleared only if
    * RELEASE_FROM_QUEUE is also set. With RELEASE alone, everything is dropped, including
    * in-flight logs and the uuid set. With neither flag, logs stay queued. Both actions run later
    * on PhoenixThread.
    */
   final void applyFailurePolicy(EgressFailurePolicy policy) {
      boolean release =
         policy.hasFlag(
            EgressFailurePolicy
            .FAILURE_POLICY_RELEASE_FROM_QUEUE
         );
      if (policy.hasFlag(
         EgressFailurePolicy.FAILURE_POLICY_BLIT_TO_DISK
      )) {
         blitToDisk(release);
         return;
      }
      if (release) {
         drop();
      }
   }

   final boolean handleResponseCode(int code) {
      // Only exactly 200 counts as success. For example, 204 leads callers to requeue the batch.
      if (code == 200) {
         PhoenixCloud.notifyLogsSent();
         return true;
      }
      return false;
   }

   private void postBatch(
      EndPoints endpoints, EgressFailurePolicy policy
   ) {
      if (Looper.myLooper() == null) {
         Looper.prepare();
      }
      // These early returns skip the failure policy, so the logs simply stay queued.
      if (!canSendFreely) {
         return;
      }
      if (batchPending) {
         return;
      }
      // The listener holds this same list, so it settles exactly the entries taken here.
      List batchToSend = takeBatch(logs, batchSize);
      BatchResponseListener _receiver=
      new BatchResponseListener(
         this, batchToSend, endpoints, policy
      );
      // The list is null only when logs is empty. It is empty when batchSize is 0 or less, in
      // which case clearing logs discards every pending log before the policy runs.
      if (batchToSend == null) {
         logs.clear();
         Konsole.e(
            "LogQueue", "post handle null", new Exception()
         );
         applyFailurePolicy(policy);
         return;
      } else if (batchToSend.size() == 0) {
         logs.clear();
         Konsole.e(
            "LogQueue", "post handle null", new Exception()
         );
         applyFailurePolicy(policy);
         return;
      } else if (batchToSend.size() == 1) {
         // A single log is sent unwrapped through sendLog. Several are wrapped under "data" in a
         // pooled map, which goes back to the pool right after serialize produced the request
         // body.
         postCall = endpoints.sendLog(
            ((KoreHashMap) batchToSend.get(0)).serialize(), _receiver
         );
      } else {
         KoreHashMap batchMap =
            InternalPools.getMap();
         batchMap.put("data", batchToSend);
         postCall = endpoints.sendBatch(
            batchMap.serialize(), _receiver
         );
         InternalPools.returnMap(batchMap);
      }
      // No call was created and markQueued never ran, so the batch is still in logs for the policy
      // to handle.
      if (postCall == null) {
         Konsole.e(
            "LogQueue", "post handle null", new Exception()
         );
         applyFailurePolicy(policy);
      }
   }

   /**
    * Overwrites the key only in logs that already have it and never adds it to others.
    */
   private void updateBaseValue(String key, Object value) {
      synchronized (logs) {
         Iterator i = logs.iterator();
         while (i.hasNext()) {
            KoreHashMap log = (KoreHashMap) i.next();
            if (log.containsKey(key)) {
               log.put(key, value);
            }
         }
      }
   }

   private void receiveBatchAsync(ArrayList batch) {
      receiveBatch(batch);
   }

   /**
    * Clears only pending logs; in-flight logs are kept.
    */
   private void cleanUpAfterBlit(boolean removeLogs) {
      if (removeLogs) {
         Konsole.d(
            "LogQueue",
            "cleanUp " + removeLogs + " " + logs.size()
         );
         logs.clear();
      }
   }

   private void clearLoadFuture() {
      synchronized (lock) {
         loadFuture = null;
      }
   }

   public void blitToDisk(final boolean removeLogs) {
      PhoenixThread.execute(
         () -> writeToDisk(removeLogs)
      );
   }

   public void drop() {
      PhoenixThread.execute(
         () -> clearAll()
      );
   }

   /**
    * Acts only when the current call has already been executed: it cancels that call and restarts
    * the timer, whose first run comes 5000 ms later. With no call, or one not yet executed,
    * nothing changes.
    */
   public void expeditePostingQueue() {
      String exp = "expeditePostingQueue ";
      boolean executed;
      Call call = postCall;
      executed = call != null && call.isExecuted();
      Konsole.d("LogQueue", exp + executed);
      if (postCall != null && postCall.isExecuted()) {
         postCall.cancel();
         postQueueRoutine(PhoenixCloud.getEndpoints());
      }
   }

   /**
    * Queued logs are kept, and the posting timer is not stopped here.
    */
   public void onLowMemory() {
      stopLoadingFromDisk();
      stopPostingQueue();
      logBuffer.setLength(0);
   }

   /**
    * Posts at once if every condition holds, first cancelling an earlier call that has not been
    * executed. Otherwise, for example when offline or still waiting on GeoIP, the failure policy
    * is applied instead of waiting. An empty queue returns without applying it.
    */
   public void postQueueNow(
      final EndPoints endpoints,
      final EgressFailurePolicy policy
   ) {
      if (logs.size() == 0) {
         return;
      }
      if (PhoenixCloud.isReadyToUpload() &&
         endpoints.canSend() &&
         !Schema.hasPendingBaseLogs() &&
         NetworkUtil.isNetworkAvailable() &&
         !isGeoIpPending()) {
         if (postCall != null && !postCall.isExecuted()) {
            postCall.cancel();
         }
         PhoenixThread.execute(
            () -> postBatch(endpoints, policy)
         );
         return;
      }
      applyFailurePolicy(policy);
   }

   /**
    * Replaces any earlier timer with one that runs PostRoutineTask after 5000 ms and then every
    * postInterval ms, so postInterval must be positive for Timer.schedule. If the conditions fail,
    * the current timer is left running.
    */
   public void postQueueRoutine(final EndPoints endpoints) {
      if (PhoenixCloud.isReadyToUpload() &&
         endpoints.canSend() &&
         !Schema.hasPendingBaseLogs()) {
         if (postTimer != null) {
            postTimer.cancel();
         }
         postTimer = new Timer();
         postTimer.schedule(
            new PostRoutineTask(this, endpoints),
            5000L,
            postInterval
         );
      }
   }

   public void receive(@Nullable KoreHashMap<String, Object> obj) {
      assertOnExecutor();
      if (obj == null) {
         return;
      }
      if (obj.isEmpty()) {
         return;
      }
      Object data = obj.get("data");
      // A map holding only a "data" Collection is unpacked. For example, {"data":[a,b]} feeds a
      // and b through receive one by one. {"data":[...],"uuid":"x"} has two keys, so it is
      // enqueued as a single log.
      if (obj.size() == 1 && data != null) {
         if (data instanceof Collection) {
            receiveBatch((Collection) data);
         } else {
            PhoenixErrorChecker.onException(
               "receive",
               "error type:" + data,
               new Exception()
            );
         }
      } else {
         Object uuid = obj.get("uuid");
         if (uuid != null) {
            boolean isNew = seenUuids.add(uuid.hashCode());
            if (isNew) {
               enqueue(obj);
            }
         } else {
            // Logs with no uuid skip deduplication and are always enqueued.
            enqueue(obj);
         }
      }
   }

   /**
    * Each entry is turned into a KoreHashMap. KoreHashMap entries pass as they are, Strings and
    * JSONObjects are parsed, and other Maps are copied into a pooled map. Other types are reported
    * and skipped. A failed parse leaves null, which receive ignores. Iteration holds the
    * collection's monitor.
    */
   public void receiveBatch(@Nullable Collection data) {
      if (data != null) {
         KoreHashMap converted;
         synchronized (data) {
            Iterator i = data.iterator();
            while (i.hasNext()) {
               Object entry = i.next();
               if (entry instanceof KoreHashMap) {
                  converted =
                     (KoreHashMap) entry;
                  receive(converted);
                  continue;
               }
               if (entry instanceof String) {
                  try {
                     converted = stringToMap(
                        (String) entry
                     );
                  } catch (Exception e) {
                     PhoenixErrorChecker.onException(
                        "receiveBatch",
                        "error converting string to map",
                        e
                     );
                     converted = null;
                  }
               } else if (entry instanceof JSONObject) {
                  try {
                     converted = jsonToMap(
                        (JSONObject) entry
                     );
                  } catch (Exception e) {
                     PhoenixErrorChecker.onException(
                        "receiveBatch",
                        "error converting json to map",
                        e
                     );
                     converted = null;
                  }
               } else if (entry instanceof Map) {
                  converted =
                     InternalPools.getMap();
                  converted.putAll((Map) entry);
               } else {
                  PhoenixErrorChecker.onException(
                     "receiveBatch",
                     "type error:" + entry,
                     new Exception()
                  );
                  continue;
               }
               receive(converted);
            }
         }
      }
   }

   public void reclaimPendingLogs() {
      PhoenixThread.execute(
         () -> reclaimPending()
      );
   }

   public void remapBaseValue(
      final String key, final Object value
   ) {
      PhoenixThread.execute(
         () -> updateBaseValue(key, value)
      );
      // Logged at once, before the deferred update has run.
      Konsole.d("LogQueue", "remapBaseValue");
   }

   /**
    * Runs on the caller's thread without scheduling. newDate is treated as seconds and AT_MILLIS
    * as milliseconds, so DEVICE_NEW is true when both fall on the same day. Every pending log must
    * hold AT_MILLIS as a Long, since unboxing a missing value throws and stops the loop.
    */
   public void remapBirthDate(long newDate) {
      long timestamp;
      KoreHashMap temp;
      for (
         Iterator i = logs.iterator(); i.hasNext();
      ) {
         temp =
            (KoreHashMap) i.next();
         timestamp =
            (Long) temp.get(Schema.Base.AT_MILLIS.getName());
         temp.put(Schema.Base.BIRTH_DATE.getName(), newDate);
         temp.put(
            Schema.Base.DEVICE_NEW.getName(),
            PhoenixTime.isSameDay(1000L * newDate, timestamp)
         );
      }
   }

   /**
    * Unlike stopLoadingFromDisk, this always clears loadFuture, even when no load is running.
    */
   public void resetLoadFromDisk() {
      if (isLoadingFromDisk()) {
         loadFuture.cancel(true);
      }
      clearLoadFuture();
   }

   public void setCanSendFreely(boolean value) {
      canSendFreely = value;
   }

   public void setPostInterval(long postInterval) {
      this.postInterval = postInterval;
   }

   public void startLoadingFromDisk() {
      Konsole.d("LogQueue", "startLoadingFromDisk " + loadFuture);
      if (loadFuture == null) {
         loadFromDiskAsync();
      }
   }

   public void startPostingQueue(final EndPoints endpoints) {
      String exp = "startPostingQueue ";
      boolean isNullOrValid;
      isNullOrValid =
         postCall == null || postCall.isCanceled() ||
         postCall.isExecuted();
      Konsole.d("LogQueue", exp + isNullOrValid);
      // A restart happens unless a call exists that is neither cancelled nor executed yet.
      if (postCall == null || postCall.isCanceled() ||
         postCall.isExecuted()) {
         postQueueRoutine(endpoints);
      }
   }

   public void stopLoadingFromDisk() {
      if (isLoadingFromDisk()) {
         loadFuture.cancel(true);
         clearLoadFuture();
      }
   }

   public void stopPostRoutine() {
      if (postTimer != null) {
         postTimer.cancel();
         postTimer = null;
      }
   }

   public void stopPostingQueue() {
      Konsole.d(
         "LogQueue", "stopPostingQueue " + (postCall != null)
      );
      // Cancels only the current request; the timer keeps firing.
      if (postCall != null) {
         postCall.cancel();
         postCall = null;
      }
   }

   public void updateQueuedLogsDimensions() {
      // Runs only while sending is not allowed and no batch is in flight.
      if (canSendFreely) {
         return;
      }
      if (batchPending) {
         return;
      }
      if (logs.isEmpty()) {
         return;
      }
      // Any exception is swallowed, which ends the pass and leaves later logs without the missing
      // dimensions.
      try {
         Iterator i = logs.iterator();
         while (i.hasNext()) {
            Schema.applyMissingCustomDimensions(
               (KoreHashMap) i.next()
            );
         }
      } catch (Exception e) {
      }
   }
}
