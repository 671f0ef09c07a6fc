/*
 * Runs on each tick of the Timer set by LogQueue.postQueueRoutine. It moves to the PhoenixThread
 * executor and sends one batch from the queue when every precondition holds. It builds a request
 * handler and attaches a RoutineResponseListener, which settles the batch in LogQueue. Unlike
 * postBatch, it never applies a failure policy and never restarts the timer.
 */
package com.miterix;

import android.os.Looper;

import com.cynovik.Konsole;
import com.cynovik.KoreHashMap;
import com.cynovik.networkutil.NetworkUtil;

import java.util.List;
import java.util.TimerTask;

class PostRoutineTask extends TimerTask {
   private final EndPoints points;
   final LogQueue          logQueue;

   PostRoutineTask(LogQueue logQueue, EndPoints endpoints) {
      this.points = endpoints;
      this.logQueue = logQueue;
   }

   @Override
   public void run() {
      PhoenixThread.execute(
         () -> sendBatch(points)
      );
   }

   /**
    * Each check returns without any action, leaving logs queued for the next tick: a disk load
    * running, local collection disabled, an empty queue, no network, sending not allowed, a batch
    * in flight, or GeoIP still pending.
    */
   private void sendBatch(EndPoints endpoints) {
      if (Looper.myLooper() == null) {
         Looper.prepare();
      }
      if (logQueue.isLoadingFromDisk()) {
         return;
      }
      if (PhoenixCloud.isLocalCollectionDisabled()) {
         return;
      }
      if (logQueue.logs.size() == 0) {
         return;
      }
      if (!NetworkUtil.isNetworkAvailable()) {
         return;
      }
      if (!logQueue.canSendFreely) {
         return;
      }
      if (logQueue.batchPending) {
         return;
      }
      if (logQueue.isGeoIpPending()) {
         return;
      }
      List outgoingLogs =
         logQueue.takeBatch(logQueue.logs, logQueue.batchSize);
      // takeBatch returns null only for an empty queue, which the checks above already ruled out.
      // It returns an empty list when batchSize is 0 or less, and then all pending logs are
      // cleared.
      if (outgoingLogs == null) {
         logQueue.logs.clear();
         Konsole.e(
            "LogQueue",
            "post handle null",
            new Exception()
         );
         return;
      }
      if (outgoingLogs.size() == 0) {
         logQueue.logs.clear();
         Konsole.e(
            "LogQueue",
            "post handle null",
            new Exception()
         );
         return;
      }

      RequestHandler handler;
      // One log is sent unwrapped with the flag false. Several are wrapped under "data" in a
      // pooled map with the flag true, and that map goes back to the pool after serialization.
      if (outgoingLogs.size() == 1) {
         handler = endpoints.createRequestHandler(
            ((KoreHashMap) outgoingLogs.get(0)).serialize(),
            false
         );
      } else {
         KoreHashMap batchMap =
            InternalPools.getMap();
         batchMap.put("data", outgoingLogs);
         handler = endpoints.createRequestHandler(
            batchMap.serialize(),
            true
         );
         InternalPools.returnMap(batchMap);
      }

      // Without a handler, all pending logs are cleared and no failure policy is applied.
      if (handler == null) {
         logQueue.logs.clear();
         Konsole.e(
            "LogQueue",
            "post queue routine null post ",
            new Exception()
         );
         return;
      }

      handler.setListener(
         new RoutineResponseListener(this, outgoingLogs)
      );
      endpoints.executeRequest(handler);
   }
}
