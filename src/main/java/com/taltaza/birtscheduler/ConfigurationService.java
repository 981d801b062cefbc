/*
 * Spring component that gives read-only access to the bound birtscheduler settings by passing each
 * getter on to ConfigProperties. Application hands it to ThreadRepo.
 */
package com.taltaza.birtscheduler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationService { 
	
	/**
	 * Injected by Spring. A ConfigurationService built with new would have it null, and every
	 * getter would throw.
	 */
	@Autowired
	private ConfigProperties configProperties;

	public int getCorepoolsize() {
		return configProperties.getCorepoolsize(); 
	}

	public int getIntervalperiod() {
		return configProperties.getIntervalperiod();
	}

	public int getMaxpoolsize() {
		return configProperties.getMaxpoolsize();
	}

	public int getQueuesize() {
		return configProperties.getQueuesize();
	}

	public int getKeepalivetime() {
		return configProperties.getKeepalivetime();
	}
	
	
}
