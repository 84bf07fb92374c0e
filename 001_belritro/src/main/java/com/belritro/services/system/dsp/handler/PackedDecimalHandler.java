package com.belritro.services.system.dsp.handler;

import com.belritro.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Packed decimal holds two digits per byte, with the last nibble as the sign: d for negative, f
 * otherwise. For example -123 at width 3 becomes 00 12 3D.
 */
public class PackedDecimalHandler implements IDSPHandler {

	int decimal = 0;
	private Map properties = new HashMap();

	public PackedDecimalHandler() {
		properties.put("decimal", "Number of decimal places.");
	}

	private static boolean isNeg(String num) {
		if (num.indexOf("-") >= 0)
			return true;
		return false;
	}

	private static String getSign(byte[] ba, int end) {
		String sign = HexEncoderDecoder.toHex(ba).substring(end, end + 1);
		if (sign.equalsIgnoreCase("d")) {
			return "-";
		}
		return "";
	}

	public Object getValue(Object fieldText, int byteWidth, String encoding) throws DSPHandlerException {
		String strNum = fieldText.toString();
		String strTmp = "";
		String hex = "";

		// length will be based on the byte length of the record
		int length = byteWidth;

		// --- remove the + and - signs from the input
		fieldText = fieldText.toString().replaceAll("\\-", "");
		fieldText = fieldText.toString().replaceAll("\\+", "");

		// --- find the decimal point and remove any extra places
		// --- note: does not round
		int decimalPos = fieldText.toString().indexOf(".");
		if (decimal == 0) {
			// With no decimals configured, any fractional part is cut off without rounding.
			fieldText = fieldText.toString().substring(0, decimalPos == -1 ? fieldText.toString().length() : decimalPos);
		}


		// --- in case that the decimal was omitted, append the decimal places as zeros

		if (decimalPos == -1 && decimal > 0)
			fieldText = Strings.pad(fieldText.toString(), fieldText
							.toString().length()
							+ decimal, '0');

		if (decimal > 0 && decimalPos != -1) {

			// --- if there is enough decimal places, remove the decimal point
			if (fieldText.toString().length() - decimalPos - 1 == decimal)
				fieldText = fieldText.toString().replaceAll("\\.", "");

			// --- if there is more decimals then the configuration is set for
			// then we remove the decimal place and the remaining decimals
			if (fieldText.toString().length() - decimalPos - 1 > decimal) {
				fieldText = fieldText.toString().replaceAll("\\.", "");
				// Keeps decimalPos integer digits plus decimal fraction digits, e.g. "1.2345" with
				// decimal 2 becomes "123".
				fieldText = fieldText.toString().substring(0,
						decimal + decimalPos);
			}
			// --- if there is not sufficient decimal places, the pad the number
			// with zeros
			if (fieldText.toString().length() - decimalPos - 1 < decimal) {
				fieldText = fieldText.toString().replaceAll("\\.", "");
				// Right-pads the missing fraction digits with zeros, e.g. "1.2" with decimal 3
				// becomes "1200".
				fieldText = Strings.pad(fieldText.toString(), fieldText
								.toString().length()
								+ (decimal - (fieldText.toString().length()
										- decimalPos - 1)) - 1, '0');
			}

		}

		// pad the extra zeros
		strTmp = Strings.leftPad(fieldText.toString().trim(), length * 2 - 1, '0');

		if (isNeg(strNum)) {
			hex = strTmp + "d";
		} else {
			hex = strTmp + "f";
		}

		try {
			return HexEncoderDecoder.toByte(hex);
		} catch (Exception e) {
			throw new DSPHandlerException(e);
		}

	}

	public Class getClassType() {
		if (decimal == 0) {
			return Integer.class;
		}
		return Double.class;
	}

	public Object getValue(byte[] ba, String encoding) throws DSPHandlerException {
		Object o = null;
		final String toHex = HexEncoderDecoder.toHex(ba);
		// Reads the sign from the final hex digit. Any value other than d counts as positive.
		String sign = getSign(ba, toHex.length() - 1);
		String putDecimal = putDecimal(toHex.substring(0, toHex.length() - 1));

		try {
			if (getClassType().equals(Integer.class)) {
				// Integer mode still returns a Long, so values beyond int range still decode.
				o = Long.valueOf((sign + putDecimal).trim());
			} else {
				o = Double.valueOf((sign + putDecimal).trim());
			}
			return o;

		} catch (Exception e) {
			throw new DSPHandlerException(e);
		}

	}

	public void configure(Map args) {
		if (args.get("decimal") != null) {
			try {
				decimal = Integer.parseInt((String) args.get("decimal"));
			} catch (Exception e) {
				throw new RuntimeException("Invalid decimal value '"
								+ args.get("decimal")
								+ "'. Decimal value must be in numeric datatype.");
			}
		}
	}

	private String putDecimal(String data) {

		if (decimal == 0)
			return data;

		String leftPortion = data.substring(0, data.length() - decimal);
		String rightPortion = data.substring(data.length() - decimal, data
				.length());
		return leftPortion + "." + rightPortion;
	}

	public Map getProperties() {
		return this.properties;
	}

	public String getDocumentation() {
		return "This handler converts byte array into packed decimal number or vice versa. " +
				"Decimal places can bet set by setting property value of 'decimal'.";
	}

}
