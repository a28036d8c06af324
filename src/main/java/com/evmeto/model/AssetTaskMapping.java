/*
 * Mutable holder describing one asset task: its id, two project ids, a source and a target
 * language code, and an original file extension, all plain strings set through the six-argument
 * constructor or the setters. Nothing is validated, so any field may be null or empty.
 */
package com.evmeto.model;

public class AssetTaskMapping {
	
	private String cttAssetTaskId;
	private String cttProjectId;
	private String connectorProjectId;
	private String sourceLanguageCode;
	private String targetLanguageCode;
	/**
	 * Stored exactly as passed, with no normalisation of case or of a leading dot.
	 */
	private String originalFileExt;
	
	public AssetTaskMapping() {
	}
	
	/**
	 * Argument order matters: the three ids come first, then the source and target language codes,
	 * then the extension. Swapping the two language strings still compiles.
	 */
	public AssetTaskMapping(String cttAssetTaskId, String cttProjectId, String connectorProjectId,
			String sourceLanguageCode, String targetLanguageCode, String originalFileExt) {
		this.cttAssetTaskId = cttAssetTaskId;
		this.cttProjectId = cttProjectId;
		this.connectorProjectId = connectorProjectId;
		this.sourceLanguageCode = sourceLanguageCode;
		this.targetLanguageCode = targetLanguageCode;
		this.originalFileExt = originalFileExt;
	}

	public String getConnectorProjectId() {
		return connectorProjectId;
	}

	public void setConnectorProjectId(String connectorProjectId) {
		this.connectorProjectId = connectorProjectId;
	}

	public String getCttProjectId() {
		return cttProjectId;
	}

	public void setCttProjectId(String cttProjectId) {
		this.cttProjectId = cttProjectId;
	}

	public String getSourceLanguageCode() {
		return sourceLanguageCode;
	}

	public void setSourceLanguageCode(String sourceLanguageCode) {
		this.sourceLanguageCode = sourceLanguageCode;
	}

	public String getTargetLanguageCode() {
		return targetLanguageCode;
	}

	public void setTargetLanguageCode(String targetLanguageCode) {
		this.targetLanguageCode = targetLanguageCode;
	}

	public String getCttAssetTaskId() {
		return cttAssetTaskId;
	}

	public void setCttAssetTaskId(String cttAssetTaskId) {
		this.cttAssetTaskId = cttAssetTaskId;
	}

	public String getOriginalFileExt() {
		return originalFileExt;
	}

	public void setOriginalFileExt(String originalFileExt) {
		this.originalFileExt = originalFileExt;
	}

}
