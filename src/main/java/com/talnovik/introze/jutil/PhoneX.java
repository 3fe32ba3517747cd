/*
 * Reads the device contacts into PhoneModel objects holding each contact's id, display name,
 * phone-number flag, and its deduplicated phones and emails. getContactsFromPhoneBook walks the
 * Contacts table. For each accepted contact it calls getContactDetails, which queries the Data
 * table and normalizes phone numbers through formatPhone. A contact is skipped if its name is
 * empty, repeats an earlier name, or contains no letter. A contact with neither a phone nor an
 * email is also left out.
 */
package com.talnovik.introze.jutil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneX {


    /**
     * Returns an empty list when the cursor is null or has no rows. No sort order is passed, so
     * results follow the provider's default order.
     */
    public ArrayList<PhoneModel> getContactsFromPhoneBook(Context mContext) {

        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]
                        {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER
                        },
                null,
                null,
                null
        );

        ArrayList<PhoneModel> phoneModels = new ArrayList<>();
        ArrayList<String> alreadyAddedNames = new ArrayList<>();

        while (cur != null && cur.moveToNext()) {

            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // Names are compared exactly, so the first contact with a given name is kept and later
            // ones are dropped. A name such as 12345 fails isAlpha.
            if (alreadyAddedNames.contains(name) || TextUtils.isEmpty(name) || !isAlpha(name)) {
                continue;
            }

            // The name is recorded before the details lookup. A later contact with the same name
            // therefore stays skipped even if this one ends up with no phone or email.
            alreadyAddedNames.add(name);

            HashMap<String, List<String>> phoneDetails = getContactDetails(mContext, cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));

            // Null here means the contact has no phone and no email.
            if (phoneDetails != null) {
                PhoneModel phoneModel = new PhoneModel(
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)),
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)),
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                );

                phoneModel.setPhones(phoneDetails.get("phones"));
                phoneModel.setEmails(phoneDetails.get("emails"));

                phoneModels.add(phoneModel);

            }

        }
        if (cur != null) {
            cur.close();
        }
        return phoneModels;

    }

    /**
     * Collects the DATA1 value of every phone row and email row for one contact. Returns a map
     * with the keys phones and emails, where either list may be empty, or null when both lists are
     * empty.
     */
    private HashMap<String, List<String>> getContactDetails(Context context, String contactId) {

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + "=?",
                new String[]{contactId},
                null
        );

        ArrayList<String> phones = new ArrayList<>();
        ArrayList<String> emails = new ArrayList<>();

        while (cur.moveToNext()) {

            String value = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));

            if (TextUtils.equals(cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE)), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                value = formatPhone(value);

                // Duplicates are checked after normalization, so +1 555 123 4567 and (555)
                // 123-4567 count as one number.
                if (!phones.contains(value)) {
                    phones.add(value);
                }

            } else if (TextUtils.equals(cur.getString(cur.getColumnIndex(ContactsContract.Data.MIMETYPE)), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

                if (!emails.contains(value)) {
                    emails.add(value);
                }
            }

        }

        cur.close();

        if (phones.size() > 0 || emails.size() > 0) {

            HashMap<String, List<String>> mapResult = new HashMap<>();
            mapResult.put("phones", phones);
            mapResult.put("emails", emails);

            return mapResult;

        }

        return null;
    }

    /**
     * True if at least one character is a letter in any script. Digits and symbols alone give
     * false.
     */
    private boolean isAlpha(String name) {
        char[] chars = name.toCharArray();

        for (char c : chars) {
            if (Character.isLetter(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only ASCII digits and then the last ten of them. For example, +1 (555) 123-4567
     * becomes 15551234567 and then 5551234567. Numbers with ten or fewer digits come back as those
     * digits.
     */
    private String formatPhone(String phoneNo) {

        phoneNo = phoneNo.replaceAll("[^0-9]", "");
        phoneNo = phoneNo.replace(" ", "");

        if (phoneNo.length() > 10) {
            phoneNo = phoneNo.substring(phoneNo.length() - 10);
        }

        return phoneNo;
    }


    /**
     * A non-static inner class, so each instance needs an enclosing PhoneX. phones and emails hold
     * the lists that getContactDetails builds.
     */
    class PhoneModel {

        public String id, hasPhoneNumber, displayName;
        public List<String> phones, emails;
        public int contactId;

        public PhoneModel() {

        }

        public PhoneModel(String id) {
            this.id = id;
        }

        public PhoneModel(String id, String hasPhoneNumber, String displayName) {
            this.id = id;
            this.hasPhoneNumber = hasPhoneNumber;
            this.displayName = displayName;
        }

        public List<String> getPhones() {
            return phones;
        }

        public void setPhones(List<String> phones) {
            this.phones = phones;
        }

        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }
    }
}
