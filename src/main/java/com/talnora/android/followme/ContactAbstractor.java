package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Access to the device address book: the intent that lets the user pick a contact, and the
 * reading of the picked contact's name, first email, first phone number and organization.
 */
public class ContactAbstractor {
	private static ContactAbstractor instance;

	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Reads the contact at contactUri, a ContactsContract.Contacts URI as returned by the pick
	 * intent. Never null; a contact that cannot be found gives a ContactInfo whose values are all
	 * null.
	 */
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		String contactId = null;

		Cursor cursor = contentResolver.query(contactUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return contactInfo;
		}
		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(0);
				contactInfo.setDisplayName(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		if (contactId == null) {
			return contactInfo;
		}

		cursor = contentResolver.query(Email.CONTENT_URI, new String[] { Email.ADDRESS },
				Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					contactInfo.setEmailAddress(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}

		cursor = contentResolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					contactInfo.setPhoneNumber(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}

		cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { Organization.COMPANY, Organization.TITLE },
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { contactId, Organization.CONTENT_ITEM_TYPE }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					contactInfo.setCompany(cursor.getString(0));
					contactInfo.setTitle(cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}

		return contactInfo;
	}

	/** Adds the contact to the device address book (WRITE_CONTACTS), with the values it has. */
	public void saveContact(android.content.Context ctx, ContactInfo contact) {
		java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<android.content.ContentProviderOperation>();
		ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (contact.getDisplayName() != null) {
			ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName())
					.build());
		}
		if (contact.getEmailAddress() != null) {
			ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, contact.getEmailAddress())
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build());
		}
		if (contact.getPhoneNumber() != null) {
			ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contact.getPhoneNumber())
					.withValue(Phone.TYPE, Phone.TYPE_WORK)
					.build());
		}
		if (contact.getCompany() != null || contact.getTitle() != null) {
			ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getCompany())
					.withValue(Organization.TITLE, contact.getTitle())
					.build());
		}
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
