/*
 * Boots the Spring application with Mongo auto-configuration turned off, then starts a background
 * timer that keeps cleaning up the worker thread pool. The configured interval is copied into
 * BirtSchedulerConstants.INTERVAL_PERIOD before the timer is scheduled, because that value becomes
 * the timer period. The same ConfigurationService bean is handed to ThreadRepo on every run.
 */
package com.taltaza.birtscheduler;

import com.taltaza.birtscheduler.threading.ThreadRepo;

import java.util.Timer;
import java.util.TimerTask;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@ComponentScan(basePackages = "com.taltaza")
public class Application extends SpringBootServletInitializer {

    static TimerTask task; 
    
	public static void main(final String[] args) {		
		final ApplicationContext context = SpringApplication.run(Application.class, args);	
		final ConfigurationService configurationService = context.getBean(ConfigurationService.class);
		// Must run before scheduleAtFixedRate, which rejects a period of zero or less; an unset
		// intervalperiod stays 0 and fails here.
		BirtSchedulerConstants.INTERVAL_PERIOD = configurationService.getIntervalperiod();
		// periodically clean up the worker thread pool
		task = new TimerTask() {
		    @Override
		    public void run() {
		    	ThreadRepo.getInstance(configurationService).cleanupThreadpool();
		    }
		    
		};
		final Timer timer = new Timer();
		final long delay = 0L;

		// A delay of 0 runs the first cleanup at once, then again every INTERVAL_PERIOD
		// milliseconds.
		timer.scheduleAtFixedRate(task, delay, BirtSchedulerConstants.INTERVAL_PERIOD);
		}
	
	@Override
    protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
        // Used for servlet-container deployment, where main, and so the timer setup, is not
        // invoked.
        return application.sources(Application.class);
    }	

}
