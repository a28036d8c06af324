/*
 * Enumerates four storage kinds, whose declared order fixes each constant's ordinal.
 */
package com.evmeto.storage.model.enm;

public enum StorageType {
	Mock, S3, FTP, FS
}
