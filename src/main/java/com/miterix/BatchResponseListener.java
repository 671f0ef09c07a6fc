/*
 * Settles a batch sent by LogQueue.postBatch. onQueued marks the batch in flight on the calling
 * thread. The success and failure callbacks hand their work to PhoenixThread.execute, and both
 * paths end by restarting the posting timer through postQueueRoutine.
 */
package com.miterix;

import com.miterix.interfaces.ResponseListener;

import java.util.List;

class BatchResponseListener implements ResponseListener {
   private final List            list;
   private final LogQueue        logQueue;
   private final EndPoints       points;
   private final EgressFailurePolicy policy;

   BatchResponseListener(
      LogQueue queue,
      List batch,
      EndPoints endpoints,
      EgressFailurePolicy egressPolicy
   ) {
      this.list = batch;
      this.points = endpoints;
      this.policy = egressPolicy;
      this.logQueue = queue;
   }

   @Override
   public void onFailure(
      int statusCode, String body, Throwable throwable
   ) {
      PhoenixThread.execute(
         () -> handleFailure(list, policy, points)
      );
   }

   @Override
   public void onQueued() {
      logQueue.markQueued(list);
   }

   @Override
   public void onSuccess(int statusCode, String body) {
      PhoenixThread.execute(
         () -> handleSuccess(statusCode, list, points)
      );
   }

   private void handleSuccess(
      int statusCode, List batch, EndPoints _points
   ) {
      // Only status 200 releases the batch and returns its maps to the pool. Any other status puts
      // the batch back at the head of the queue.
      boolean success =
         logQueue.handleResponseCode(statusCode);
      if (success) {
         logQueue.releaseSentBatch(batch);
      } else {
         logQueue.requeueBatch(batch);
      }
      logQueue.postQueueRoutine(_points);
   }

   private void handleFailure(
      List batch,
      EgressFailurePolicy failure,
      EndPoints _points
   ) {
      // The batch is requeued before the policy runs, so it is already back in logs when the
      // policy's disk write or drop is scheduled.
      logQueue.requeueBatch(batch);
      logQueue.applyFailurePolicy(failure);
      logQueue.postQueueRoutine(_points);
   }
}
