package cn.quaravio.silk.utils;

/** Possible form-factors for a device */
public enum DeviceTypes {
	/**
	 * Declared from largest to smallest, so ordinal() grows as the device gets smaller.
	 */
	XLARGE,
	LARGE,
	NORMAL
}
