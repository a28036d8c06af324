/*
 * Permission passed to StorageAdminService.addGrant; FULL_CONTROL is its only value.
 */
package com.evmeto.storage.model.enm;

public enum StoragePermission {
	FULL_CONTROL
}
