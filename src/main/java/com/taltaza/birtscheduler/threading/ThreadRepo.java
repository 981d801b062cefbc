/*
 * Keeps a process-wide singleton that owns a bounded thread pool and a map from job id to worker.
 * The first getInstance call decides which constructor runs. Later calls return that same instance
 * and ignore any argument. The pool is built only through the ConfigurationService overload. A
 * caller gets a worker from getNewThread, which registers it under its UUID, then passes it to
 * queueThreadForExecution, and can later look it up with getThreadById. cleanupThreadpool drops
 * expired workers from the map, and destroy shuts the pool down.
 */
package com.taltaza.birtscheduler.threading;

import com.taltaza.birtscheduler.ConfigurationService;
import com.taltaza.birtscheduler.dtos.JobDTO;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadRepo {


    private static Logger logger = LogManager.getLogger(ThreadRepo.class);
    private static ThreadRepo instance = null;
    /**
     * This is static and public, so it is shared by every caller. It is assigned only in
     * initThreadpool.
     */
    public static ThreadPoolExecutor threadpool = null;
    private ConcurrentHashMap<String, BirtWorker> threadRepo = new ConcurrentHashMap<>();

    //singleton
    private ThreadRepo()
    {

    }

    private ThreadRepo(ConfigurationService configurationService)
    {
        initThreadpool(configurationService);
        initRepo();
    }

    private void initRepo()
    {
        threadRepo = new ConcurrentHashMap<String, BirtWorker>();
    }

    private void initThreadpool(ConfigurationService configurationService)
    {
        ThreadFactory threadFactory = Executors.defaultThreadFactory();

        logger.info("getCorepoolsize " + configurationService.getCorepoolsize());
        logger.info("getMaxpoolsize " + configurationService.getMaxpoolsize());
        logger.info("getQueuesize " + configurationService.getQueuesize());
        logger.info("getKeepalivetime " + configurationService.getKeepalivetime());
        // Tasks beyond the core size wait in an ArrayBlockingQueue of the configured capacity.
        // Extra threads, up to the max size, start only when that queue is full. Idle threads
        // above core end after the keep-alive time, in seconds. When both the queue and the pool
        // are full, execute rejects the task with the default policy.
        threadpool = new ThreadPoolExecutor(configurationService.getCorepoolsize(),configurationService.getMaxpoolsize(),configurationService.getKeepalivetime(),
                TimeUnit.SECONDS,new ArrayBlockingQueue<>(configurationService.getQueuesize()),threadFactory);
    }

    public static ThreadRepo getInstance()
    {
        if(instance == null)
        {
            instance = new ThreadRepo();
        }
        return instance;
    }

    public static ThreadRepo getInstance(ConfigurationService configurationService)
    {
        if(instance == null)
        {
            instance = new ThreadRepo(configurationService);
        }
        return instance;
    }

    // save the object and return the new object
    public synchronized BirtWorker getNewThread(JobDTO jobDTO)
    {
        BirtWorker birtThread = new BirtWorker(jobDTO);

        logger.info("In ThreadRepo birt thread is received");
        // Keys are random UUIDs, so putIfAbsent normally inserts. The new worker is returned
        // either way.
        threadRepo.putIfAbsent(birtThread.getUid(),birtThread);

        return birtThread;
    }

    public BirtWorker getThreadById(String id) throws Exception
    {
        // An unknown id throws a plain Exception with the text "Job not found". This also happens
        // once cleanupThreadpool has removed an expired worker.
        if ( threadRepo.get(id) == null ) {
            throw  new Exception("Job not found");
        }else {
            return  threadRepo.get(id);
        }
    }

    public void queueThreadForExecution(BirtWorker worker)
    {
        logger.info("thread execution started for " + worker.getUid());
        // The worker is queued or handed to a pool thread; run() may start later. A saturated pool
        // throws RejectedExecutionException here.
        threadpool.execute(worker);
    }

    public synchronized void cleanupThreadpool()
    {
        //loop through repo and check expiry date and remove worker
        for(BirtWorker bw : threadRepo.values() )
        {
            if(bw.isExpired())
            {
                threadRepo.remove(bw.getUid());
            }
        }
    }

    public ConcurrentHashMap<String, BirtWorker> getThreadRepo() {
        return threadRepo;
    }

    public void setThreadRepo(ConcurrentHashMap<String, BirtWorker> threadRepo) {
        this.threadRepo = threadRepo;
    }

    // destruction callback for the bean
    @PreDestroy
    public void destroy(){
        logger.info("Callback triggered - @PreDestroy.");
        // shutdown stops new submissions and lets queued and running tasks finish. It does not
        // wait for them to finish.
        threadpool.shutdown();
        logger.info("shut down done.");
    }
}
