/*
 * Mutable holder of three string identifiers, stored as values in AssetMap and written to XML
 * under the alias "mapping"; any field may be null.
 */
package com.evmeto.model;

/**
 * equals is not overridden, so AssetMap.containsValue matches only the same instance.
 */
public class AssetMapping {
	
	private String cttAssetId;
	private String cttProjectId;
	private String connectorProjectId;
	
	public AssetMapping() {
	}
	
	public AssetMapping(String cttAssetId, String cttProjectId, String connectorProjectId) {
		this.cttAssetId = cttAssetId;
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

	public String getCttAssetId() {
		return cttAssetId;
	}

	public void setCttAssetId(String cttAssetId) {
		this.cttAssetId = cttAssetId;
	}

}
