package com.evmeto.model;

/**
 * This is the value stored in ProjectMap and is written as a mapping element.
 */
public class ProjectMapping {

	private String cttProjectId;
	private String connectorProjectId;

	public ProjectMapping() {
	}

	public ProjectMapping(String cttProjectId, String connectorProjectId) {
		this.cttProjectId = cttProjectId;
		this.connectorProjectId = connectorProjectId;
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

}
