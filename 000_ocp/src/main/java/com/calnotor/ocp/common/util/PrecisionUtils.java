package com.calnotor.ocp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on doubles. Every value is first taken at 10 decimals (half up), which strips
 * binary noise such as 0.7999999999999999 before it is rounded or cut. Rounding flag: 0 cuts the
 * digits beyond the scale (toward zero), any other value rounds half up. Default scale: 2.
 */
public class PrecisionUtils {
	private static final int NOISE_SCALE = 10;

	private static BigDecimal dec(double v) {
		// valueOf takes the shortest decimal form: 0.7999999999999999 becomes 0.8000000000.
		return BigDecimal.valueOf(v).setScale(NOISE_SCALE, RoundingMode.HALF_UP);
	}

	private static RoundingMode mode(int flag) {
		// Flag 0: 2.999 becomes 2.99, -2.999 becomes -2.99.
		return flag == 0 ? RoundingMode.DOWN : RoundingMode.HALF_UP;
	}

	public static double doubleConvert(double v) {
		return doubleConvert(v, 2, 1);
	}

	public static double doubleConvert(double v, int scale) {
		return doubleConvert(v, scale, 1);
	}

	public static double doubleConvert(double v, int scale, int flag) {
		// NaN and infinity have no BigDecimal form, so they return unchanged.
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return v;
		}
		return dec(v).setScale(scale, mode(flag)).doubleValue();
	}

	/** Sign of a - b once the difference is rounded (half up) to scale: 1, 0 or -1; NaN or infinite values compare as plain doubles. */
	public static int doubleCompare(double a, double b, int scale) {
		if (Double.isNaN(a) || Double.isInfinite(a) || Double.isNaN(b) || Double.isInfinite(b)) {
			return Double.compare(a, b);
		}
		// At scale 2, 1.004 against 1.0 gives 0 (difference 0.00); 1.005 against 1.0 gives 1.
		return dec(a).subtract(dec(b)).setScale(scale, RoundingMode.HALF_UP).signum();
	}

	public static double add(double a, double b) {
		// No noise rounding here, but valueOf still makes 0.1 + 0.2 give 0.3.
		return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
	}

	public static double sub(double a, double b) {
		return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
	}

	public static double mul(double a, double b) {
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
	}

	/** a / b to 10 decimals; b = 0 throws ArithmeticException. */
	public static double div(double a, double b) {
		// 1 / 3 gives 0.3333333333.
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), NOISE_SCALE, RoundingMode.HALF_UP).doubleValue();
	}

	/** How many whole times b fits in a (0.3 / 0.1 = 3). */
	public static int integerDiv(double a, double b) {
		// Cut toward zero: -7 / 2 gives -3. b = 0 throws.
		return dec(a).divide(dec(b), NOISE_SCALE, RoundingMode.HALF_UP).setScale(0, RoundingMode.DOWN).intValue();
	}

	/** Number of decimals the value really has (0.01 → 2, 10 → 0). */
	public static int getDoubleScale(double v) {
		// 1.50 gives 1. 100 strips to 1E+2 with scale -2, hence the floor of 0.
		return Math.max(0, dec(v).stripTrailingZeros().scale());
	}

	/** The value without trailing zeros (2.0 → "2", 2.50 → "2.5"). */
	public static String doubleToString(double v) {
		// toPlainString keeps 100 as "100" rather than "1E+2".
		return dec(v).stripTrailingZeros().toPlainString();
	}

	/**
	 * The value rounded to scale with the flag; fixed keeps exactly scale decimals, otherwise
	 * trailing zeros go; width &gt; 0 pads on the left with spaces to that width.
	 */
	public static String doubleToString(double v, int scale, int flag, boolean fixed, int width) {
		BigDecimal d = dec(v).setScale(scale, mode(flag));
		String s = fixed ? d.toPlainString() : d.stripTrailingZeros().toPlainString();
		// Padding only; a longer string is not cut.
		return width > 0 ? DataUtils.lpad(s, width, ' ') : s;
	}
}
