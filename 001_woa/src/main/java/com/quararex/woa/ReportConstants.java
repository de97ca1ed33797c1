/*
 * Holds string codes for report types, plus a few fixed text values and a preference key. Every
 * field is public, static and non-final, so any code can reassign a value at runtime. Because the
 * values are decimal strings, comparisons have to use equals rather than ==.
 */
package com.quararex.woa;

public class ReportConstants {
	
	/**
	 * Codes are decimal text, not ints. The set covers 1 to 61 except 7, then 66 and 67; there are
	 * no constants for 62 to 65.
	 */
	public static String reportType1 = "1";
	
	public static String reportType2 = "2";
	
	public static String reportType3 = "3";
	
	public static String reportType4 = "4";
	
	public static String reportType5 = "5";
	
	public static String reportType6 = "6";
	
	/**
	 * reportType9 and reportType9Dup hold the same value "9", so a received "9" cannot tell them
	 * apart.
	 */
	public static String reportType9 = "9"; 
	
	public static String reportType8 = "8"; 
	
	public static String reportType9Dup = "9";
	
	public static String reportType10 = "10"; 
	
	public static String reportType11 = "11";
	
	public static String reportType12 = "12";
	
	public static String reportType13 = "13";
	
	public static String reportType14 = "14";
	
	public static String reportType15 = "15";
	
	public static String reportType16 = "16";
	
	public static String reportType17 = "17";
	
	public static String reportType18 = "18";
	
	public static String reportType19 = "19";
	
	public static String reportType20 = "20";
	
	public static String reportType21 = "21";
	
	public static String reportType22 = "22";
	
	public static String reportType23 = "23";
	
	public static String reportType24 = "24";
	
	public static String reportType25 = "25";
	
	public static String reportType26 = "26";
	
	public static String reportType27 = "27";
	
	public static String reportType28 = "28";
	
	public static String reportType29 = "29";
	
	public static String reportType30 = "30";
	
	public static String reportType31 = "31";
	
	public static String reportType32 = "32";
	
	public static String reportType33 = "33";
	
	public static String reportType34 = "34";
	
	public static String reportType35 = "35";
	
	public static String reportType36 = "36";
	
	public static String reportType37 = "37";
	
	public static String reportType38 = "38";
	
	public static String reportType39 = "39";
	
	public static String reportType40 = "40";
	
	public static String reportType41 = "41";
	
	public static String reportType42 = "42";
	
	public static String reportType43 = "43";
	
	public static String reportType44 = "44";
	
	public static String reportType45 = "45";
	
	public static String reportType46 = "46";
	
	public static String reportType47 = "47";
	
	public static String reportType48 = "48";
	
	public static String reportType49 = "49";
	
	public static String reportType50 = "50";
	
	public static String reportType51 = "51";
	
	public static String reportType52 = "52";
	
	public static String reportType53 = "53";
	
	public static String reportType54 = "54";
	
	public static String reportType55 = "55";
	
	public static String reportType56 = "56";
	
	public static String reportType57 = "57";
	
	public static String reportType58 = "58";
	
	public static String reportType59 = "59";
	
	public static String reportType60 = "60";
	
	public static String reportType61 = "61";
	
	public static String reportType66 = "66";
	
	public static String reportType67 = "67";
	
	/**
	 * These three are fixed text values, not report codes, and take no part in the numbering
	 * above.
	 */
	public static String unknownValue = "Unknown";
	
	public static String osName = "Android";
	
	public static String headerUpdateTimestampKey = "header_update_timestamp";
	
}
