package com.android.vending.licensing;

/**
 * Stand-in for the purchase page lookup: a plain placeholder address.
 */
public class o {
	public static String n() {
		return "http://www.vendor.example/sales/buy.php";
	}
}
