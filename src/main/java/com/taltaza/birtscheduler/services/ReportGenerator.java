/*
 * Runs one report job: it checks that the job's input files exist, optionally waits for an image
 * file, then drives the BIRT engine to write the report in the requested format and records the
 * result on the job's worker in ThreadRepo. generateReport is the entry point. It uses a two-step
 * run-then-render path when startPageNumber is a positive integer, and a single run-and-render
 * task otherwise. Both paths share setTaskParameter and set outputStarted just before writing, so
 * the finally block knows whether a partial output file may exist. The engine, document and flag
 * fields are set during a call and never reset.
 */
package com.taltaza.birtscheduler.services;

import com.taltaza.birtscheduler.BirtSchedulerConstants;
import com.taltaza.birtscheduler.dtos.JobDTO;
import com.taltaza.birtscheduler.threading.BirtWorker;
import com.taltaza.birtscheduler.threading.ThreadRepo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;

/**
* ReportGenerator: This class responsible for generating
* PDF Report (Factsheet) with given data source.
*/
public class ReportGenerator{

	private static Logger logger = LogManager.getLogger(ReportGenerator.class);

	/**
	 * Obtained from BirtEngine.getBirtEngine() in generateReport and then used by both render
	 * paths.
	 */
	private IReportEngine engine = null;
	/**
	 * Set only by the separate path, and closed in generateReport's finally block when non-null.
	 */
	private IReportDocument rptdoc = null;
	/**
	 * Path of the intermediate .rptdocument written by the run task. It stays "" on the together
	 * path.
	 */
	private String rptDocFileName = "";
	/**
	 * Becomes true just before rendering begins and is never reset. Together with an interrupted
	 * worker, it makes the finally block delete the output file.
	 */
	private boolean outputStarted = false;

	/**
	 * The loop makes at most 59 sleeps of 500 ms, about 29.5 seconds, before the fixed one-second
	 * pause.
	 */
	private static final int IMAGE_WAIT_ATTEMPTS = 60; // half a second each
	
	/**
	 * default constructor for the class
	 */
	public ReportGenerator() {

	}
	
	/**
	 * creates the report with the provided parameter values
	 * It looks up the job's entry in ThreadRepo and, once the report generation 
	 * is finished, it changes the status of the thread to completed
	 * It interrupts the thread if any of the input files are not available . 
	 * This method contains code block that does validation of the input files
	 * using the static method of the java.nio.file.Files class
	 * 
	 * @param jobDTO ReportJob information
	*/
	public void generateReport(JobDTO jobDTO) {
		
		BirtWorker worker=null;
		try {
			Boolean okToRunTask=false;
			String errorMsg="";
			
			// Worker registered for this guid. The finished or interrupted flag set on it later is
			// what getJobStatus reads.
			worker=ThreadRepo.getInstance().getThreadById(jobDTO.getGuid());
			
			logger.info("generate report for : "+jobDTO.getGuid()+" received worker");
			
			logger.info("generate report for : "+jobDTO.getGuid()+" start to check plugindatasource path file");
			// The checks run in order: plugin data, fix text, template, then visibility. Each
			// later check runs only while okToRunTask is still true, so errorMsg ends up naming
			// just the first missing file.
			if (Files.exists(Paths.get(jobDTO.getPluginDatasourcePath()))) {
				okToRunTask=true;
				
				logger.info("generate report for : "+jobDTO.getGuid()+" plugindatasource path file exist");
			}else {
				okToRunTask=false;
				errorMsg="Plugin Datasheet";
				logger.info("generate report for : "+jobDTO.getGuid()+" plugindatasource path file not exist");
				
			}
			
			if(okToRunTask) {
				logger.info("generate report for : "+jobDTO.getGuid()+" start to check fixText path file");
				
				if (Files.exists(Paths.get(jobDTO.getFixTextDatasourcePath()))) {
					okToRunTask=true;
					logger.info("generate report for : "+jobDTO.getGuid()+" fixText path file exist");
				}else {
					okToRunTask=false;
					
					logger.info("generate report for : "+jobDTO.getGuid()+" fixText path file not exist");
					if(errorMsg.equals("")) {
						errorMsg="FixText Datasheet";
					}else {
						errorMsg=errorMsg+", FixText Datasheet";
					}
				}
			}
			
			if(okToRunTask) {

				logger.info("generate report for : "+jobDTO.getGuid()+" start to check Template path file");
				if (Files.exists(Paths.get(jobDTO.getTemplateFilePath()))) {
					okToRunTask=true;
					logger.info("generate report for : "+jobDTO.getGuid()+" template path file exist");
				}else {
					okToRunTask=false;
					logger.info("generate report for : "+jobDTO.getGuid()+" template path file not exist");
					if(errorMsg.equals("")) {
						errorMsg="Template design";
					}else {
						errorMsg=errorMsg+", Template design";
					}
				}
			}
			
			// The visibility file is optional. A null path skips the check, but a non-null path
			// that doesn't exist stops the job.
			if((jobDTO.getVisibilityDatasourcePath()!=null) && (okToRunTask)) {

				logger.info("generate report for : "+jobDTO.getGuid()+" start to check visibility path file");
				if (Files.exists(Paths.get(jobDTO.getVisibilityDatasourcePath()))) {
					okToRunTask=true;
					logger.info("generate report for : "+jobDTO.getGuid()+" visibility path file exist");
				}else {
					okToRunTask=false;
					logger.info("generate report for : "+jobDTO.getGuid()+" visibility path file not exist");
					if(errorMsg.equals("")) {
						errorMsg="Visibility Datasheet";
					}else {
						errorMsg=errorMsg+" , Visibility Datasheet";
					}
				}
			}
			
			// okToRunTask is not changed here, so the job goes ahead even if the image never
			// appears.
			if((jobDTO.getImagePath() != null) && (okToRunTask)) {

				logger.info("generate report for : "+jobDTO.getGuid()+" start to check image file");
				Boolean imageexists= Files.exists(Paths.get(jobDTO.getImagePath()));
				
				// n counts existence checks and starts at 1 for the check just made.
				int n=1;
				// poll every half second until the image appears or the attempts run out
				while((!imageexists) && (n < IMAGE_WAIT_ATTEMPTS)) {
					Thread.sleep(500);
					n=n+1;
					imageexists= Files.exists(Paths.get(jobDTO.getImagePath()));
				}
				// A fixed one-second pause, taken whether or not the image was found.
				Thread.sleep(1000);
				// n is below the limit when the image was seen before the final poll. For example,
				// finding it on the third check gives n=3 and the "exist" message.
				if ( n<IMAGE_WAIT_ATTEMPTS) {
					logger.info("a image for "+worker.getUid()+" exist at "+jobDTO.getImagePath());
				}else {
					logger.info("a image for "+worker.getUid()+" does not exist at "+jobDTO.getImagePath());
				}
			}
			

			if( okToRunTask) {
				logger.info("generate report for : "+jobDTO.getGuid()+", All ok to run report.");
				
				// Epoch milliseconds taken before getting the engine, used for the second duration
				// log below.
				long timerToGetBirtEngine=GregorianCalendar.getInstance().getTimeInMillis();
								
				engine =BirtEngine.getBirtEngine();
				
				
				logger.info("generate report for : "+jobDTO.getGuid()+", engine started, opening design.");

				IReportRunnable design = engine.openReportDesign(jobDTO.getTemplateFilePath());
				
				logger.info("generate report for : "+jobDTO.getGuid()+", received design.");

				String renderingApproach="";
				// The separate path is chosen only for a positive integer string such as "3".
				// Null, "" or "0" use the together path. A non-numeric value throws
				// NumberFormatException, which the generic catch turns into an interrupted job.
				if (jobDTO.getStartPageNumber() != null && !jobDTO.getStartPageNumber().equals("") && Integer.parseInt(jobDTO.getStartPageNumber())>0) {
					renderingApproach="callRunAndRenderSeparate";
					callRunAndRenderSeparate(jobDTO, design);
				}else {
					renderingApproach="callRunAndRenderTogether";
					callRunAndRenderTogether(jobDTO, design);
				}

				
				// The job is marked finished only after rendering returns. The worker is then
				// written back under its uid.
				worker.setFinished(true);
				ThreadRepo.getInstance().getThreadRepo().replace(worker.getUid(), worker);
				
				logger.info("details fora jo " + jobDTO.getGuid() + "is created at " + worker.getCreatedAt());
				logger.info("details fora jo " + jobDTO.getGuid() + "is birt started at " + timerToGetBirtEngine);
				logger.info("details fora jo " + jobDTO.getGuid() + "is finished at "+ GregorianCalendar.getInstance().getTimeInMillis());

				logger.info("a job " + jobDTO.getGuid() + " is finished with " + renderingApproach + " approach in " + (GregorianCalendar.getInstance().getTimeInMillis()-worker.getCreatedAt()) + " miliseconds");
				logger.info("a job " + jobDTO.getGuid() + " is finished with " + renderingApproach + " approach in timerFromGetBirtEngine " + (GregorianCalendar.getInstance().getTimeInMillis()-timerToGetBirtEngine) + " miliseconds");
			
			}else {
				logger.info("a job " + jobDTO.getGuid() + " is interrupted. Can not find "+errorMsg);
				logger.error("a job " + jobDTO.getGuid() + " is interrupted. Can not find "+errorMsg);
				// Missing input ends the job before any rendering, so outputStarted stays false
				// and finally deletes no output.
				worker.setInterrupted(true);
				ThreadRepo.getInstance().getThreadRepo().replace(worker.getUid(), worker);

			}
		}catch(EngineException e) {
			logger.info("a job " + jobDTO.getGuid() + " is interrupted. ");
			logger.error("a job " + jobDTO.getGuid() + " is interrupted. "+e.getMessage());
			worker.setInterrupted(true);
			ThreadRepo.getInstance().getThreadRepo().replace(worker.getUid(), worker);

		} catch (Exception e) {

			logger.info("a job " + jobDTO.getGuid() + " is interrupted. ");
			logger.error("a job " + jobDTO.getGuid() + " is interrupted. "+e.getMessage());
			worker.setInterrupted(true);
			ThreadRepo.getInstance().getThreadRepo().replace(worker.getUid(), worker);

		}finally{
			// Runs on every outcome. The intermediate document is closed but only scheduled for
			// deletion at JVM exit, so it stays in the temp folder until then.
			try {
				if (rptdoc != null) {
					rptdoc.close();
					File f = new File(rptDocFileName);
					f.deleteOnExit();
				}
				// Deletes the output only when the job was interrupted after rendering started.
				if(worker.isInterrupted() && outputStarted) {
					File f=new File(jobDTO.getOutputFileName());
					if(f.exists()) {
						f.delete();
					}
				}
			}catch(Exception e) {
				// The error is logged and not rethrown, so the status already set on the worker
				// stands.
				logger.error("Failed to delete temp file for job "+worker.getUid());
			}
		}
	}
	
	/**
	 * This sets the task parameter for rendering task 
	 * @param jobDTO ReportJob information
	 * @param task Design task for the birt report 
	 */
	private void setTaskParameter(JobDTO jobDTO, IEngineTask task) {
		// Passes the DTO values under the report parameter names. startPageNumber goes as the
		// DTO's string, while NumberOfImages is parsed to int and throws NumberFormatException for
		// non-numeric text.
		task.setParameterValue("position", jobDTO.getPosition());
		task.setParameterValue("PluginDatasource", jobDTO.getPluginDatasourcePath());
		task.setParameterValue("FixTextDatasource", jobDTO.getFixTextDatasourcePath());
		task.setParameterValue("startPageNumber", jobDTO.getStartPageNumber());

		// Optional parameters are set only when present and left unset otherwise.
		if (jobDTO.getVisibilityDatasourcePath() != null) {
			task.setParameterValue("VisibilityDatasource", jobDTO.getVisibilityDatasourcePath());
		}

		if (jobDTO.getNumberOfImages() != null) {
			task.setParameterValue("NumberOfImages", Integer.parseInt(jobDTO.getNumberOfImages()));
		}

	}

	/***
	 * 
	 * It holds the code for IRunTask
	 * 
	 * @param jobDTO ReportJob information
	 * @param design the design of the birt report
	 * 
	 */
	private void callRunAndRenderSeparate(JobDTO jobDTO, IReportRunnable design) throws Exception {

		// The run task writes an intermediate report document to the temp folder. That document is
		// reopened and rendered by a separate render task.
		IRunTask task = engine.createRunTask(design);
		File dir = new File(BirtSchedulerConstants.TEMP_FOLDER_PATH);
		
		setTaskParameter(jobDTO,task);
		
		// The guid in the name keeps each job's document distinct. For example, guid abc gives
		// rptdocabc.rptdocument under the temp folder.
		rptDocFileName = dir + "//" + "rptdoc" + jobDTO.getGuid() + ".rptdocument";
		task.run(rptDocFileName);

		// Stored in the field so generateReport's finally block can close it.
		rptdoc = engine.openReportDocument(rptDocFileName);

		IRenderTask rtask = engine.createRenderTask(rptdoc);
		if (jobDTO.getOutPutFormat().equalsIgnoreCase("HTML")) {
			HTMLRenderOption options = new HTMLRenderOption();
		
			options.setOutputFormat("html");
			options.setOutputFileName(jobDTO.getOutputFileName());
			// HTML images go to a temp folder beside the output file.
			options.setImageDirectory(Paths.get(Paths.get(jobDTO.getOutputFileName()).getParent().toString(), "/", "temp").toString());

			
			rtask.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("PDF")) {
			PDFRenderOption options = new PDFRenderOption();
		
			options.setOutputFormat("pdf");
			options.setOutputFileName(jobDTO.getOutputFileName());
			rtask.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("XLS") || jobDTO.getOutPutFormat().equalsIgnoreCase("XLSX")) {
			EXCELRenderOption options = new EXCELRenderOption();
			options.setOutputFormat("xls");
			// The output name is rewritten to end in .xls. For example, format "XLSX" with name
			// "r.XLSX" yields "r.xls".
			options.setOutputFileName(jobDTO.getOutputFileName().replaceAll("." + jobDTO.getOutPutFormat(), ".xls"));
			rtask.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("DOCX") || jobDTO.getOutPutFormat().equalsIgnoreCase("DOC")) {
			RenderOption options = new RenderOption();
			// DOC and DOCX pass the requested format text through unchanged.
			options.setOutputFormat(jobDTO.getOutPutFormat());
			options.setOutputFileName(jobDTO.getOutputFileName());
			rtask.setRenderOption(options);
		} else {
			// Thrown before outputStarted is set, so an unsupported format deletes no file.
			throw new Exception("Output format is not supported");
		}
		// Set before render, so a failure while rendering leads finally to delete the partial
		// output.
		outputStarted = true;
		rtask.render();
		// The run task is closed here, while rptdoc is closed in generateReport's finally.
		task.close();

	}

	/**
	 * Performs two operation run and render together 
	 * @param jobDTO ReportJob information
	 * @param design the design of the birt report
	 */
	private void callRunAndRenderTogether(JobDTO jobDTO, IReportRunnable design) throws Exception {
		// One task runs and renders in a single pass with no intermediate document, so rptdoc
		// stays null and finally skips its cleanup.
		IRunAndRenderTask task = engine.createRunAndRenderTask(design);

		setTaskParameter(jobDTO,task);

		if (jobDTO.getOutPutFormat().equalsIgnoreCase("HTML")) {
			HTMLRenderOption options = new HTMLRenderOption();
			options.setOutputFormat("html");
			options.setOutputFileName(jobDTO.getOutputFileName());
			// HTML images go to a temp folder beside the output file.
			options.setImageDirectory(Paths.get(Paths.get(jobDTO.getOutputFileName()).getParent().toString(), "\\", "temp").toString());
	
			task.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("PDF")) {
			PDFRenderOption options = new PDFRenderOption();

			options.setOutputFormat("pdf");
			options.setOutputFileName(jobDTO.getOutputFileName());
			task.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("XLS") || jobDTO.getOutPutFormat().equalsIgnoreCase("XLSX")) {
			EXCELRenderOption options = new EXCELRenderOption();
			options.setOutputFormat("xls");
			options.setOutputFileName(jobDTO.getOutputFileName().replaceAll("." + jobDTO.getOutPutFormat(), ".xls"));
			task.setRenderOption(options);
		} else if (jobDTO.getOutPutFormat().equalsIgnoreCase("DOCX") || jobDTO.getOutPutFormat().equalsIgnoreCase("DOC")) {
			RenderOption options = new RenderOption();
			options.setOutputFormat(jobDTO.getOutPutFormat());
			options.setOutputFileName(jobDTO.getOutputFileName());
			task.setRenderOption(options);
		} else {
			throw new Exception("Output format is not supported");
		}
		outputStarted = true;
		// run() both executes and renders. Because outputStarted is already true, a failure here
		// removes the partial output.
		task.run();
		task.close();

	}

}
