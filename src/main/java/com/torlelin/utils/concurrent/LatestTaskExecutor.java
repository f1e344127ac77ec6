package com.torlelin.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class to queue tasks while having at most one being invoked at any time
 * First task will start executing and while it is being executed the last task that spawn will stay in queue
 * other tasks will be ignored.
 */
public class LatestTaskExecutor implements Executor {

  private final AtomicReference<Runnable> lastTask = new AtomicReference<>();
  private final Executor executor = Executors.newSingleThreadExecutor();
  
  private volatile boolean running = false;

  public void execute(Runnable command) {
    // An unstarted command is replaced here, so only the newest pending one survives.
    lastTask.set(command);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Every call queues a runner, but only the first runner to take the task runs it; later
        // runners find null and return.
        Runnable task = lastTask.getAndSet(null);
        if (task != null) {
          running = true;
          try {
            task.run();
          } finally {
            running = false;
          }
        }
      }
    });
  }
  
  public boolean isRunning(){
    return running;
  }
  
  public boolean hasTaskInQueue(){
    return lastTask.get() != null;
  }
}
