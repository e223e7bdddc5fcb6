/*
 * Stand-in for Firebase ML Vision's barcode (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode):
 * a decoded barcode's raw and display values, and its value type with the parsed
 * contact details of a contact code (vCard, MECARD).
 */
package com.google.firebase.ml.vision.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's barcode also reports its format, bounding box, corner points and typed details
 * such as getUrl and getEmail; this one holds only a value type, the raw and display values and a
 * contact.
 */
public class FirebaseVisionBarcode {

	public static final int FORMAT_ALL_FORMATS = 0;
	public static final int FORMAT_CODE_128 = 1;
	public static final int FORMAT_CODE_39 = 2;
	public static final int FORMAT_CODE_93 = 4;
	public static final int FORMAT_CODABAR = 8;
	public static final int FORMAT_DATA_MATRIX = 16;
	public static final int FORMAT_EAN_13 = 32;
	public static final int FORMAT_EAN_8 = 64;
	public static final int FORMAT_ITF = 128;
	public static final int FORMAT_QR_CODE = 256;
	public static final int FORMAT_UPC_A = 512;
	public static final int FORMAT_UPC_E = 1024;
	public static final int FORMAT_PDF417 = 2048;
	public static final int FORMAT_AZTEC = 4096;

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_CONTACT_INFO = 1;
	public static final int TYPE_EMAIL = 2;
	public static final int TYPE_ISBN = 3;
	public static final int TYPE_PHONE = 4;
	public static final int TYPE_PRODUCT = 5;
	public static final int TYPE_SMS = 6;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_URL = 8;
	public static final int TYPE_WIFI = 9;
	public static final int TYPE_GEO = 10;
	public static final int TYPE_CALENDAR_EVENT = 11;

	private final int valueType;
	private final String rawValue;
	private final String displayValue;
	private final ContactInfo contactInfo;

	public FirebaseVisionBarcode(int valueType, String rawValue, String displayValue, ContactInfo contactInfo) {
		this.valueType = valueType;
		this.rawValue = rawValue;
		this.displayValue = displayValue;
		this.contactInfo = contactInfo;
	}

	public int getValueType() {
		return valueType;
	}

	public String getRawValue() {
		return rawValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/** The contact of a TYPE_CONTACT_INFO code, else null. */
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public static class ContactInfo {
		private final PersonName name;
		private final String organization;
		private final String title;
		private final List<Phone> phones;
		private final List<Email> emails;

		public ContactInfo(PersonName name, String organization, String title, List<Phone> phones, List<Email> emails) {
			this.name = name;
			this.organization = organization;
			this.title = title;
			this.phones = phones != null ? phones : new ArrayList<Phone>();
			this.emails = emails != null ? emails : new ArrayList<Email>();
		}

		public PersonName getName() {
			return name;
		}

		public String getOrganization() {
			return organization;
		}

		public String getTitle() {
			return title;
		}

		public List<Phone> getPhones() {
			return phones;
		}

		public List<Email> getEmails() {
			return emails;
		}
	}

	/**
	 * Only a formatted name is kept; the library's PersonName also gives first, middle and last
	 * parts.
	 */
	public static class PersonName {
		private final String formattedName;

		public PersonName(String formattedName) {
			this.formattedName = formattedName;
		}

		public String getFormattedName() {
			return formattedName;
		}
	}

	public static class Phone {
		private final String number;

		public Phone(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}
	}

	public static class Email {
		private final String address;

		public Email(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}
	}
}
