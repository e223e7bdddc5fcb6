package com.talnora.android.followme;

/**
 * A screen that can translate one of its record's fields into the show's current language.
 */
public interface TranslationInterface {
	/** The translation of value, the record's field named column; value when there is none. */
	String getTranslation(String column, String value);
}
