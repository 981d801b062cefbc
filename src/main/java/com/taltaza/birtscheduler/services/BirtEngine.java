package com.taltaza.birtscheduler.services;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
* BirtEngine: starts the BIRT platform once and holds the one
* report engine that all ReportGenerator jobs share.
*/
public class BirtEngine {

	private static Logger logger = LogManager.getLogger(BirtEngine.class);

	private static IReportEngine birtEngine = null;

	/**
	 * returns the shared report engine, starting the platform and
	 * creating the engine on the first call
	 * @return the report engine
	 * @throws BirtException if the platform cannot be started
	 */
	public static synchronized IReportEngine getBirtEngine() throws BirtException {
		// The null check runs under the class lock, so only one caller starts the platform and
		// creates the engine. If a step throws, the field stays null and the next call tries
		// again.
		if (birtEngine == null) {
			EngineConfig config = new EngineConfig();
			// The platform has to be started before the factory lookup below can find the engine
			// factory.
			Platform.startup(config);
			IReportEngineFactory factory = (IReportEngineFactory) Platform
					.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
			birtEngine = factory.createReportEngine(config);
			logger.info("birt engine is created");
		}
		return birtEngine;
	}

}
