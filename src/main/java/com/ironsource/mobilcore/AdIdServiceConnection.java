/*
 * Passes a bound service's binder from the connection callback to a waiting thread:
 * onServiceConnected queues it, and one takeBinder call blocks until it arrives.
 */
package com.ironsource.mobilcore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class AdIdServiceConnection implements ServiceConnection {
  boolean isBinderTaken = false;
  private final BlockingQueue<IBinder> binderQueue =
      new LinkedBlockingQueue<IBinder>();
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    try {
      // The queue is unbounded, so this put does not wait for a reader.
      binderQueue.put(service);
    } catch (InterruptedException e) {}
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {}

  public IBinder takeBinder() throws InterruptedException {
    if (isBinderTaken) {
      // you can only call this once per instance
      throw new IllegalStateException();
    }
    isBinderTaken = true;
    // Waits with no timeout until onServiceConnected has queued a binder.
    return binderQueue.take();
  }
}
