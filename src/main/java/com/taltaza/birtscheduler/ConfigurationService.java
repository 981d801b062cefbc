package com.taltaza.birtscheduler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationService { 
	
	@Autowired
	private ConfigProperties confiProperties;

	public int getCorepoolsize() {
		return confiProperties.getCorepoolsize(); 
	}

	public int getIntervalperiod() {
		return confiProperties.getIntervalperiod();
	}

	public int getMaxpoolsize() {
		return confiProperties.getMaxpoolsize();
	}

	public int getQueuesize() {
		return confiProperties.getQueuesize();
	}

	public int getKeepalivetime() {
		return confiProperties.getKeepalivetime();
	}
	
	
}
