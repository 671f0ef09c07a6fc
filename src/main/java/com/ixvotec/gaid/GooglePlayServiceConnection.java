/*
 * Hands the binder delivered to onServiceConnected over to a single waiting caller through a
 * blocking queue. getConnectedBinder can be called only once, and a second call throws
 * IllegalStateException.
 */
package com.ixvotec.gaid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GooglePlayServiceConnection implements ServiceConnection
  {
    boolean used = false;
    private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();

    public IBinder getConnectedBinder()
      throws InterruptedException
    {
      if (this.used) {
        throw new IllegalStateException();
      }
      this.used = true;
      // take() blocks until onServiceConnected puts a binder in the queue. Android delivers that
      // callback on the main thread, so calling this method there would wait forever.
      return this.binderQueue.take();
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
      try
      {
        this.binderQueue.put(service);
      }
      catch (InterruptedException e)
      {
      }
    }

    public void onServiceDisconnected(ComponentName name)
    {
    }
  }
