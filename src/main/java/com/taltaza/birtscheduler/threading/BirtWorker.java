/*
 * Runs one report job on a pool thread and keeps its status for later polling. The constructor
 * records the creation time, sets an expiry 15 minutes later, makes a random UUID and writes it
 * onto the job. run() passes the job to the report generator. If any exception is thrown, run()
 * logs it and sets the interrupted flag. The status getters are synchronized; the setters are not.
 */
package com.taltaza.birtscheduler.threading;

import com.taltaza.birtscheduler.dtos.JobDTO;
import com.taltaza.birtscheduler.services.ReportGenerator;

import java.util.GregorianCalendar;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BirtWorker implements Runnable {

    private String uid;
    private JobDTO jobDto;
    private static Logger logger = LogManager.getLogger(BirtWorker.class);
    private ReportGenerator generateReportService = new ReportGenerator();
    private long createdAt;
    private long expires;

    private boolean isFinished;
    private boolean isInterrupted;

    private static final int LIFESPAN = 900; // 15 mins

    public BirtWorker(JobDTO jobDTO)
    {
        init(jobDTO);
    }

    private void init(JobDTO jobDTO)
    {
        createdAt = GregorianCalendar.getInstance().getTimeInMillis();
        // LIFESPAN is in seconds, so it is widened to long and scaled to milliseconds: 900 * 1000
        // = 900000 ms after createdAt.
        expires = createdAt + LIFESPAN * (long) 1000;

        UUID uuid =  UUID.randomUUID();
        logger.info("thread for " + uuid + " is created at " + createdAt);

        uid = String.valueOf(uuid);
        jobDto = jobDTO;
        // The job carries the same id that ThreadRepo uses as this worker's map key, so a caller
        // holding the job can find its worker.
        jobDto.setGuid(uid);
    }

    @Override
    public void run() {
        try{
            logger.info("generate report started for " + uid);
            generateReportService.generateReport(jobDto);
        }
        catch(Exception e) {
            logger.info("a job " +  getUid() +  " is interrupted. ");
            logger.error("a job " +  getUid() +  " is interrupted. " + e.getMessage());
            // The exception is caught here and not passed to the executor thread, so this flag is
            // all a caller polling isInterrupted() sees of the failure.
            isInterrupted = true;
        }
    }

    public synchronized String getUid()
    {
        return uid;
    }

    public synchronized boolean isFinished()
    {
        return isFinished;
    }

    public synchronized boolean isInterrupted()
    {
        return isInterrupted;
    }

    public void setFinished(boolean isFinished)
    {
        this.isFinished = isFinished;
    }

    public void setInterrupted(boolean isInterrupted)
    {
        this.isInterrupted =  isInterrupted;
    }

    public long getCreatedAt()
    {
        return  createdAt;
    }

    /**
     * Returns true only once the clock is strictly past expires. With creation at t, it is still
     * false at t + 900000 ms and true one millisecond later.
     */
    public synchronized Boolean isExpired()
    {
        if (GregorianCalendar.getInstance().getTimeInMillis() > expires) {
            return true;
        } else {
            return false;
        }
    }
}
