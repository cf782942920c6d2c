/*
 * Rounds doubles half-up through BigDecimal. BigDecimal starts from the double's shortest decimal
 * string, so 2.675 rounded to 2 places gives 2.68.
 */
package com.brarobex.mobat.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * General double utilities
 */
public class DoubleUtils {
	/**
	 * Rounds a value half-up to the given number of decimal places
	 * @param value the value to round
	 * @param places number of decimal places to keep
	 * @return the rounded value
	 */
	public static double round(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
