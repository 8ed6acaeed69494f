package com.pelvetro.lm;

/**
 * The visible form of a licence key: "<product>-V<major><fields>-<code>", for example
 * "MCS-V10F3R10-ABCD1234". The middle part is a run of fields, each a letter followed by digits
 * ('V' is the major version). Only this form is checked here; whether the key is genuine is the
 * licence server's answer (KeyActivator).
 */
public class K2 {

	private String m_sFields;

	public K2(String sKey) {
		String[] s = (sKey == null) ? new String[0] : sKey.trim().toUpperCase().split("-", -1);

		if (s.length == 3 && s[0].matches("[A-Z]+") && s[1].matches("V[0-9]+([A-Z][0-9]*)*") && s[2].matches("[A-Z0-9]+")) {
			m_sFields = s[1];
		}
	}

	public boolean isOK() {
		return m_sFields != null;
	}

	/**
	 * The number after the first field letter c, e.g. get('V') gives 10 for "V10F3". -1 when the
	 * key is not well formed or has no such field with digits.
	 */
	public int get(char c) {
		int         i;
		int         j;

		i = (m_sFields == null) ? -1 : m_sFields.indexOf(Character.toUpperCase(c));
		if (i < 0) {
			return -1;
		}
		for (j = i + 1; j < m_sFields.length() && Character.isDigit(m_sFields.charAt(j)); j++) {
		}
		try {
			return Integer.parseInt(m_sFields.substring(i + 1, j));
		} catch (Exception e) {
			return -1;
		}
	}
}
