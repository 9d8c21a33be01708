/*
 * Formats a float with two decimals and digit grouping, for example 1234.5f as "1,234.50".
 */
package app.telmevia.zhiyu.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurrencyUtils {
	
	public static String formatCurrency(float currency){
	     NumberFormat nf = new DecimalFormat("#,##0.00");  
	     return nf.format(currency);
	}
}
