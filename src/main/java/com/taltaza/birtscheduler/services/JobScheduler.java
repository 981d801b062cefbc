package com.taltaza.birtscheduler.services;

import com.taltaza.birtscheduler.BirtSchedulerConstants;
import com.taltaza.birtscheduler.dtos.JobDTO;
import com.taltaza.birtscheduler.threading.BirtWorker;
import com.taltaza.birtscheduler.threading.ThreadRepo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Job scheduler is a primary class that responsible for managing ReportGenerator jobs
 * 
 *
 */
public class JobScheduler {

	private static Logger logger = LogManager.getLogger(JobScheduler.class);
		
	/**
	 * Creates Thread 
	 * @param jobDTO job information
	 * @return jobId
	 */
	public String createJob(JobDTO jobDTO) {
		logger.info("in create job :getting thread instance");
		ThreadRepo repo = ThreadRepo.getInstance();

		
		BirtWorker worker = repo.getNewThread(jobDTO);
		logger.info("worker is received "+worker.getUid());

		// Filled in before the job is queued, because generateReport picks its rendering path from
		// this value.
		if (jobDTO.getStartPageNumber() == null) {
			jobDTO.setStartPageNumber(BirtSchedulerConstants.DEFAULT_START_PAGE_NUMBER);
		}
		repo.queueThreadForExecution(worker);
		logger.info("Job " + worker.getUid() + " is started with parameters : " + jobDTO.toString());
		
		return worker.getUid();
	}

	/**
	 * Function To check Job Status for the jobId
	 * @param jobId A unique job Id for the job
	 * @return http Status of this job
	 * 
	 * */
	public String getJobStatus(String jobId) {
		// Stays empty when no worker comes back, or when the failure carries any message other
		// than "Job not found".
		String jobStatus = "";
		try {
			BirtWorker worker = ThreadRepo.getInstance().getThreadById(jobId);
			if (worker != null) {
				// Finished is tested first, so a worker flagged both finished and interrupted
				// reports success.
				if (worker.isFinished()) {
					jobStatus = BirtSchedulerConstants.JOB_SUCCESS;
				} else if (worker.isInterrupted()) {
					jobStatus = BirtSchedulerConstants.JOB_INTERRUPTED;
				} else {
					jobStatus = BirtSchedulerConstants.JOB_INPROCESS;
				}
			}
		} catch (Exception e) {
			if (e.getMessage().equals("Job not found")) {
				jobStatus = BirtSchedulerConstants.JOB_NOT_FOUND;
			}
		}

		logger.info("Get job status is called  for " + jobId + " and the result status is " + jobStatus);

		return jobStatus;
	}

}
