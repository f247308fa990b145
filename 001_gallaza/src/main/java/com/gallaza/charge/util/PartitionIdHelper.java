/*
 * Reads the operator part of a role id.
 */
package com.gallaza.charge.util;

/**
 * 从角色id中取出分区信息：角色id的最高16位是运营商标识
 */
public class PartitionIdHelper {

	/**
	 * 取角色id里的运营商标识
	 */
	public static int parseOperator(long roleId) {
		// The unsigned shift yields 0 to 65535; (5L << 48) | 1001 gives 5, while a plain 1001
		// gives 0.
		return (int) (roleId >>> 48);
	}
}
