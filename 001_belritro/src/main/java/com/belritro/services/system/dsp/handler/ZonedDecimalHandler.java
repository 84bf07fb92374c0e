package com.belritro.services.system.dsp.handler;

import com.belritro.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Zoned decimal holds one digit per byte with a high f zone. The last byte carries d when the
 * value is negative, e.g. -12 at width 2 becomes F1 D2.
 */
public class ZonedDecimalHandler implements IDSPHandler {

	private String text;
	int decimal;
	private Map properties = new HashMap();

	public ZonedDecimalHandler() {
		properties.put("decimal", "Number of decimal places.");
	}

	/**
	 * Pads to len characters, but longer input is left as it is, so the output can exceed
	 * byteWidth.
	 */
	public String leftPad(String str, int len, char chr) {
		text = "";
		for (int i = 0; i < (len - str.length()); i++) {
			text += chr;
		}
		return text + str;
	}

	public boolean isNeg(String num) {
		if (num.indexOf("-") >= 0)
			return true;
		return false;
	}

	public Object getValue(Object fieldText, int byteWidth, String encoding) throws DSPHandlerException {
		String strNum = fieldText.toString();
		String strTmp = "";
		String hex = "";

		int len = byteWidth;
		fieldText = fieldText.toString().replaceAll("\\-", "");
		fieldText = fieldText.toString().replaceAll("\\+", "");

		int decimalPos = fieldText.toString().indexOf(".");
		if (decimal == 0) {
			fieldText = fieldText.toString().substring(0,
					decimalPos == -1 ? fieldText.toString().length()
							: decimalPos);
		}

		// --- in case that the decimal was omitted, append the decimal places as zeros

		if (decimalPos == -1 && decimal > 0)
			fieldText = Strings.pad(fieldText.toString(), fieldText.toString()
					.length()
					+ decimal, '0');

		if (decimal > 0 && decimalPos != -1) {

			// --- if there is enough decimal places, remove the decimal point
			if (fieldText.toString().length() - decimalPos - 1 == decimal)
				fieldText = fieldText.toString().replaceAll("\\.", "");

			// --- if there is more decimals then the configuration is set for
			// then we remove the decimal place and the remaining decimals
			if (fieldText.toString().length() - decimalPos - 1 > decimal) {
				fieldText = fieldText.toString().replaceAll("\\.", "");
				// Cuts the fraction to decimal digits, e.g. "1.2345" with decimal 2 becomes "123".
				fieldText = fieldText.toString().substring(0,
						decimal + decimalPos);
			}

			// --- if there is not sufficient decimal places, the pad the number
			// with zeros
			if (fieldText.toString().length() - decimalPos - 1 < decimal) {
				fieldText = fieldText.toString().replaceAll("\\.", "");
				// Right-pads missing fraction digits with zeros, e.g. "1.2" with decimal 3 becomes
				// "1200".
				fieldText = Strings.pad(fieldText.toString(), fieldText
						.toString().length()
						+ (decimal - (fieldText.toString().length()
								- decimalPos - 1)) - 1, '0');
			}

		}

		strTmp = this.leftPad(fieldText.toString().trim(), len, '0');
		// More digits than bytes would lose the low-order digits, so such a value is refused.
		if (strTmp.length() > len)
			throw new DSPHandlerException("Value " + strNum + " has more digits than the field width " + len);
		// Each character is placed in the low nibble after a zone nibble, so the input must be
		// digits to form valid hex.
		for (int i = 0; i < len; i++) {
			if (isNeg(strNum) && i == (len - 1))
				hex += "d" + strTmp.substring(i, i + 1);
			else
				hex += "f" + strTmp.substring(i, i + 1);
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

	private String getSign(byte[] ba, int end) {
		text = HexEncoderDecoder.toHex(ba).substring(end, end + 1);
		if (text.equalsIgnoreCase("d")) {
			return "-";
		}
		return "";
	}

	public Object getValue(byte[] ba, String encoding) throws DSPHandlerException {
		text = "";
		// the sign is held in the high nibble of the last byte, e.g. the "7"
		// in EA C6 B3 7D

		try {
			// The sign is taken from the high nibble of the last byte. The digits come from
			// decoding the bytes in the given charset, with a negative last byte's zone taken as f.
			String sign = this.getSign(ba, HexEncoderDecoder.toHex(ba).length() - 2);
			byte[] digits = ba.clone();
			if (sign.length() > 0)
				digits[digits.length - 1] |= (byte) 0xf0;
			text = sign + putDecimal(new String(digits, encoding));
		} catch (UnsupportedEncodingException e) {
			throw new DSPHandlerException(e);
		}
		try {
			if (text != null && text.trim().equals("")) {
				// Blank content decodes to 0 as a Long, even when the handler is in Double mode.
				return Long.valueOf(0);
			} else if (getClassType().equals(Integer.class)) {
				return Long.valueOf(text);
			} else {
				return Double.valueOf(text);
			}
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

	public String putDecimal(String data) {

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
		return "This handler converts byte array into zoned decimal number or vice versa. " +
				"Decimal places can bet set by setting property value of 'decimal'.";
	}

}
