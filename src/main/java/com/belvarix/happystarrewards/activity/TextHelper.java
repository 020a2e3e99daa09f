package com.belvarix.happystarrewards.activity;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

	/**
	 * Applies the styles to the text between the first two occurrences of token and removes
	 * both tokens. Text without a pair of tokens is returned unchanged.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		int tokenLength = token.length();
		int start = text.toString().indexOf(token);
		if (start < 0) {
			return text;
		}
		// The second search starts after the first token, so the two never overlap. In "a*b*c"
		// with "*", start is 1 and end is 3; "b" is styled and the result reads "abc".
		int end = text.toString().indexOf(token, start + tokenLength);
		if (end < 0) {
			return text;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (CharacterStyle style : cs) {
			// Exclusive ends, so text later inserted at either edge is not styled.
			builder.setSpan(style, start + tokenLength, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The closing token goes first so that the opening token's position still holds.
		builder.delete(end, end + tokenLength);
		builder.delete(start, start + tokenLength);
		return builder;
	}

	/**
	 * The same rule as the e-mail checks in InitialSetupActivity and RedemptionActivity.
	 */
	public static boolean isValidEmail(String email) {
		String expression = "\\b([a-zA-Z0-9%_.+\\-]+)@([a-zA-Z0-9.\\-]+?\\.[a-zA-Z]{2,6})\\b";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}
}
