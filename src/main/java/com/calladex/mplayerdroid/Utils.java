package com.calladex.mplayerdroid;

public class Utils {

	/**
	 * Splits a command line into its words, as main's argv.
	 */
	public static String[] parseParams(String params) {
		return params.trim().split("\\s+");
	}
}
