/*
 * Receives the birtscheduler.* settings that Spring binds through the setters.
 * ConfigurationService reads them, and Application uses intervalperiod as the cleanup timer
 * period. Any property left out of the configuration stays at 0.
 */
package com.taltaza.birtscheduler;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "birtscheduler")
public class ConfigProperties {
	   private int corepoolsize;
	    
	    private int maxpoolsize;
	    
	    private int queuesize;
	    
	    private int keepalivetime;
	    
	    /**
	     * Interval for thread-pool cleanup; it is passed to Timer as milliseconds, so it must be
	     * positive.
	     */
	    private int intervalperiod;

		public int getIntervalperiod() {
			return intervalperiod;
		}

		public void setIntervalperiod(int intervalperiod) {
			this.intervalperiod = intervalperiod;
		}

		public int getCorepoolsize() {
			return corepoolsize;
		}

		public void setCorepoolsize(int corepoolsize) {
			this.corepoolsize = corepoolsize;
		}

		public int getMaxpoolsize() {
			return maxpoolsize;
		}

		public void setMaxpoolsize(int maxpoolsize) {
			this.maxpoolsize = maxpoolsize;
		}

		public int getQueuesize() {
			return queuesize;
		}

		public void setQueuesize(int queuesize) {
			this.queuesize = queuesize;
		}

		public int getKeepalivetime() {
			return keepalivetime;
		}

		public void setKeepalivetime(int keepalivetime) {
			this.keepalivetime = keepalivetime;
		}

	   
}
