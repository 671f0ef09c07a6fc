/*
 * Settles a batch sent by PostRoutineTask. onQueued marks it in flight, and the other callbacks
 * pass their work to PhoenixThread: a 200 status releases the batch, and any other outcome puts it
 * back at the head of the queue. No failure policy is applied and the timer is not restarted.
 */
package com.miterix;

import com.miterix.interfaces.ResponseListener;

import java.util.List;

class RoutineResponseListener implements ResponseListener {
   final List         list;
   final PostRoutineTask postRoutineTask;

   RoutineResponseListener(PostRoutineTask task, List batch) {
      this.list = batch;
      this.postRoutineTask = task;
   }

   @Override
   public void onFailure(
      int statusCode, String body, Throwable throwable
   ) {
      PhoenixThread.execute(
         () -> handleFailure(list)
      );
   }

   @Override
   public void onQueued() {
      postRoutineTask.logQueue.markQueued(list);
   }

   @Override
   public void onSuccess(int statusCode, String body) {
      PhoenixThread.execute(
         () -> handleSuccess(statusCode, list)
      );
   }

   private void handleSuccess(int statusCode, List batch) {
      boolean success =
         postRoutineTask.logQueue.handleResponseCode(statusCode);
      if (success) {
         postRoutineTask.logQueue.releaseSentBatch(batch);
      } else {
         postRoutineTask.logQueue.requeueBatch(batch);
      }
   }

   private void handleFailure(List batch) {
      postRoutineTask.logQueue.requeueBatch(batch);
   }
}
