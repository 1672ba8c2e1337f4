/*
 * Spring injects the calnotor.job sizing properties through instance setters into static fields,
 * which createSimpleExecutor reads to build a ThreadPoolTaskExecutor and record it in
 * threadPoolMap by name. checkTaskIsOver looks a pool up in that map and polls its counters until
 * submitted work is done or a timeout passes.
 */
package com.calnotor.omp.eventbus.config;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public  class TaskExecutorUtils {

  /**
   * The name is not used; each call makes a new, unregistered pool of 4 threads.
   */
  public static ExecutorService getExecutorService(String ThreadPoolName) {
      return Executors.newFixedThreadPool(4);
  }

  public static ExecutorService getExecutorService(String ThreadPoolName, int nThreads) {
      return Executors.newFixedThreadPool(nThreads);
  }

  private static  int corePoolSize;
  private static  int maxPoolSize;
  private static  int queueCapacity;
  private static  int keepAliveSeconds;

  public int getCorePoolSize() {
    return corePoolSize;
  }

  @Value("${calnotor.job.corePoolSize:20}")
  public void setCorePoolSize(int corePoolSize) {
    TaskExecutorUtils.corePoolSize = corePoolSize;
  }

  public int getMaxPoolSize() {
    return maxPoolSize;
  }


  @Value("${calnotor.job.maxPoolSize:50}")
  public void setMaxPoolSize(int maxPoolSize) {
    TaskExecutorUtils.maxPoolSize = maxPoolSize;
  }

  public int getQueueCapacity() {
    return queueCapacity;
  }

  @Value("${calnotor.job.queueCapacity:10000}")
  public void setQueueCapacity(int queueCapacity) {
    TaskExecutorUtils.queueCapacity = queueCapacity;
  }

  public int getKeepAliveSeconds() {
    return keepAliveSeconds;
  }

  @Value("${calnotor.job.keepAliveSeconds:300}")
  public void setKeepAliveSeconds(int keepAliveSeconds) {
    TaskExecutorUtils.keepAliveSeconds = keepAliveSeconds;
  }

  /**
   * Keyed by executor name; creating a second executor with the same name replaces the earlier
   * entry.
   */
  public static ConcurrentHashMap<String,ThreadPoolTaskExecutor> threadPoolMap = new ConcurrentHashMap <String,ThreadPoolTaskExecutor>();

  public static  Executor createSimpleExecutor(String executorName) {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(corePoolSize);
    executor.setMaxPoolSize(maxPoolSize);
    executor.setThreadNamePrefix(executorName +"-");
    // Once the queue is full and maxPoolSize threads are busy, the submitting thread runs the task
    // itself.
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    executor.setQueueCapacity(queueCapacity);
    executor.setKeepAliveSeconds(keepAliveSeconds);
    executor.initialize();
    threadPoolMap.put(executorName, executor);
    return executor;
  }

  /**
   * The name must have been registered by createSimpleExecutor, otherwise the lookup returns null
   * and the first poll throws a NullPointerException. With overtime_minute 2 the limit is 120000
   * ms, allowing up to 24 polls 5 seconds apart; with 0 the loop never runs and false is returned.
   */
  public static boolean checkTaskIsOver(String executorName,int overtime_minute) throws Exception{

    long overtime =  overtime_minute * 60* 1000;

    long waittime = 0;
    long taskCount=0;
    long completedTaskCount=0;
    long activeCount=0;
    long queueSize=0;
    boolean ibOver = false;

    ThreadPoolTaskExecutor taskExecutor =  threadPoolMap.get(executorName);
    // poll every 5 seconds until all submitted tasks have completed or the timeout elapses
    while (waittime < overtime && !ibOver) {
      ThreadPoolExecutor threadPoolExecutor = taskExecutor.getThreadPoolExecutor();
      String threadNamePrefix = taskExecutor.getThreadNamePrefix();
      taskCount = threadPoolExecutor.getTaskCount();
      completedTaskCount=threadPoolExecutor.getCompletedTaskCount();
      activeCount=threadPoolExecutor.getActiveCount();
      queueSize=threadPoolExecutor.getQueue().size();
      // Completed count matching the task count means nothing is queued or running; a pool that
      // never received a task passes on the first poll.
      if(completedTaskCount==taskCount){
        ibOver =true;
      }else{
        waittime+=5000;
        Thread.sleep(5000);
      }
    }
    return ibOver;
  }

}
