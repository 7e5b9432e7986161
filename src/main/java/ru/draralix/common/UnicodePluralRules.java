/*
 * Looks up a string array and picks the entry whose index is the plural form for the default
 * locale's language, capped at the array's last entry.
 */
package ru.draralix.common;

import java.util.Locale;

import ru.draralix.android.TTApplication;

/**
 * Picks the plural form of a count by the CLDR rules of the user's language. A plural array holds
 * the forms one, few and many; languages with only one and other use the first and the last.
 */
public class UnicodePluralRules {

	private static final int ONE = 0;
	private static final int FEW = 1;
	private static final int MANY = 2;

	public static String getPluralString(int arrayResId, int count) {
		String[] forms = TTApplication.R().getStringArray(arrayResId);
		int form = pluralForm(Locale.getDefault().getLanguage(), count);
		// The cap keeps short arrays in range: MANY (2) with two entries gives forms[1].
		return forms[Math.min(form, forms.length - 1)];
	}

	static int pluralForm(String language, int count) {
		int n = Math.abs(count);
		if ("ru".equals(language) || "uk".equals(language) || "be".equals(language)) {
			// Example: 21 gives ONE, while 11, 13 and 25 give MANY, and 23 gives FEW.
			if (n % 10 == 1 && n % 100 != 11)
				return ONE;
			if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14))
				return FEW;
			return MANY;
		}
		// In other languages 1 gives ONE and every other count, including 0 and 2, gives MANY.
		return n == 1 ? ONE : MANY;
	}
}
