package com.jalrolia.utils;

/**
 * Applies a mask where '#' takes the next character of the value and any other character is
 * copied as is. Formatting stops when the value runs out; characters beyond the mask's
 * placeholders are appended unchanged, so nothing is lost.
 */
public class MaskFormatter {

	private String mask = "";

	public MaskFormatter() {
	}

	public void setMask(String mask) {
		this.mask = mask != null ? mask : "";
	}

	public String valueToString(Object value) {
		if (value == null) {
			return "";
		}
		String valor = value.toString();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (int m = 0; m < mask.length() && i < valor.length(); m++) {
			char c = mask.charAt(m);
			if (c == '#') {
				sb.append(valor.charAt(i++));
			} else {
				sb.append(c);
			}
		}
		sb.append(valor.substring(i));
		return sb.toString();
	}
}
