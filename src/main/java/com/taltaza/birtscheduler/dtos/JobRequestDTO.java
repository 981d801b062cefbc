/*
 * Holds the JSON body of both controller endpoints. Spring fills it through the implicit no-arg
 * constructor and the setters, and any property left out stays null. The createJob endpoint copies
 * it whole into a JobDTO. The getJobStatus endpoint uses only guid.
 */
package com.taltaza.birtscheduler.dtos;

public class JobRequestDTO {

	/**
	 * Only getJobStatus reads it; on createJob, any value sent here is later replaced by the
	 * generated id.
	 */
	private String guid;

	/**
	 * Copied into JobDTO on createJob; neither endpoint reads it directly.
	 */
	private String status;

	protected String pluginDatasourcePath;

	protected String fixTextDatasourcePath;

	protected String templateFilePath;

	protected String visibilityDatasourcePath;

	protected String position;

	protected String outputFileName;

	protected String outPutFormat;

	protected String numberOfImages;

	protected String imagePath;
	
	/**
	 * Text, not a number, so a value such as "0" or "x" is accepted without checks.
	 */
	protected String startPageNumber;
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(final String guid) {
		this.guid = guid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getPluginDatasourcePath() {
		return pluginDatasourcePath;
	}

	public void setPluginDatasourcePath(final String pluginDatasourcePath) {
		this.pluginDatasourcePath = pluginDatasourcePath;
	}

	public String getFixTextDatasourcePath() {
		return fixTextDatasourcePath;
	}

	public void setFixTextDatasourcePath(final String fixTextDatasourcePath) {
		this.fixTextDatasourcePath = fixTextDatasourcePath;
	}

	public String getTemplateFilePath() {
		return templateFilePath;
	}

	public void setTemplateFilePath(final String templateFilePath) {
		this.templateFilePath = templateFilePath;
	}

	public String getVisibilityDatasourcePath() {
		return visibilityDatasourcePath;
	}

	public void setVisibilityDatasourcePath(final String visibilityDatasourcePath) {
		this.visibilityDatasourcePath = visibilityDatasourcePath;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(final String position) {
		this.position = position;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(final String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public String getOutPutFormat() {
		return outPutFormat;
	}

	public void setOutPutFormat(final String outPutFormat) {
		this.outPutFormat = outPutFormat;
	}

	public String getNumberOfImages() {
		return numberOfImages;
	}

	public void setNumberOfImages(final String numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(final String imagePath) {
		this.imagePath = imagePath;
	}

	public String getStartPageNumber() {
		return startPageNumber;
	}

	public void setStartPageNumber(final String startPageNumber) {
		this.startPageNumber = startPageNumber;
	}

	@Override
	public String toString() {
		// Unlike JobDTO.toString, this includes status; it prints null for fields the request left
		// out.
		return "JobRequestDTO [guid=" + guid + ", status=" + status + ", pluginDatasourcePath=" + pluginDatasourcePath
				+ ", fixTextDatasourcePath=" + fixTextDatasourcePath + ", templateFilePath=" + templateFilePath
				+ ", visibilityDatasourcePath=" + visibilityDatasourcePath + ", position=" + position + ", outputFileName="
				+ outputFileName + ", outPutFormat=" + outPutFormat + ", numberOfImages=" + numberOfImages
				+ ", imagePath=" + imagePath + ", startPageNumber=" + startPageNumber + "]";
	}

	

}
