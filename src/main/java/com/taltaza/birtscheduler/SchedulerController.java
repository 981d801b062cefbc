/*
 * Gives two POST endpoints with cross-origin requests allowed. Both read a JobRequestDTO from the
 * JSON body. createJob wraps the request in a JobDTO and returns the guid that JobScheduler gives
 * back. getJobStatus asks JobScheduler for the status of a guid and returns it as plain text.
 */
package com.taltaza.birtscheduler;

import com.taltaza.birtscheduler.dtos.JobDTO;
import com.taltaza.birtscheduler.dtos.JobRequestDTO;
import com.taltaza.birtscheduler.services.JobScheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SchedulerController {

	private static Logger logger = LogManager.getLogger(SchedulerController.class);

	@CrossOrigin
	@RequestMapping(value = "/createJob", method = RequestMethod.POST)
	public ResponseEntity<String> birtSchedulercreateJob(@RequestBody final JobRequestDTO jobRequestDTO) {
		// A fresh JobScheduler is built for each request, so this object holds no state between
		// calls.
		final JobScheduler schedulerServices = new JobScheduler();
		final JobDTO output = new JobDTO(jobRequestDTO);
		logger.info("new request created");
		final String guid = schedulerServices.createJob(output);
		// Replaces any guid the client sent with the one createJob produced.
		output.setGuid(guid);
		return new ResponseEntity<>(guid, HttpStatus.OK);
	}

	@CrossOrigin
	@RequestMapping(value = "/getJobStatus", method = RequestMethod.POST)
	public ResponseEntity<String> birtSchedulergetJobStatus(@RequestBody final JobRequestDTO jobRequestDTO) {
		final JobScheduler schedulerServices = new JobScheduler();
		final String jobStatus = schedulerServices.getJobStatus(jobRequestDTO.getGuid());
		// Always HTTP 200; the job's state travels only in the body string.
		return new ResponseEntity<>(jobStatus, HttpStatus.OK);
	}

}
