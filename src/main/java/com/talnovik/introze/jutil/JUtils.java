/*
 * Static helpers used across the app: parsing and reformatting timestamps held as "yyyy-MM-dd
 * HH:mm:ss" strings, deriving initials and colour resources for letter avatars, and choosing icons
 * and labels for relation types 1 to 4. They also build profile image URLs and a Basic auth header
 * and handle a few view and storage tasks. The date helpers share four static SimpleDateFormat
 * instances, so every parse goes through the same sdf object. Database helpers query ActiveAndroid
 * tables. The app-open flag lives in the same "user" preferences file that JUser uses for its OTP
 * flag and that JUser.clear empties.
 */
package com.talnovik.introze.jutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.talnovik.introze.R;
import com.talnovik.introze.tables.TableContacts;
import com.talnovik.introze.tables.TableEmail;
import com.talnovik.introze.tables.TablePhone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class JUtils {
	/**
	 * Pattern every incoming timestamp string must match; each parsing helper goes through it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat sdfDot = new SimpleDateFormat("MM.dd.yy");
	private static SimpleDateFormat sdfDotSlash = new SimpleDateFormat("MM/dd/yy");
	private static SimpleDateFormat sdfDotSlashNew = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * Reads the isMatched flag of the contact whose Identifier equals the argument. With no row it
	 * returns false; with several rows only the first returned counts.
	 */
	public boolean isMatch(String identifier) {
		List<TableContacts> match = new Select().from(TableContacts.class).where("Identifier =?", identifier).execute();
		return match.size() > 0 ? match.get(0).isMatched : false;
	}

	// Tints the text cursor through TextView's private cursor fields
	public static void setCursorDrawableColor(EditText editText, int color) {
		// The cursor resource id is read from the TextView, and two tinted copies are stored into
		// the editor's cursor array. SRC_IN keeps each drawable's shape and replaces its colour. A
		// missing field or failed access lands in the catch and leaves the default cursor.
		try {
			Field fCursorDrawableRes =
					TextView.class.getDeclaredField("mCursorDrawableRes");
			fCursorDrawableRes.setAccessible(true);
			int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
			Field fEditor = TextView.class.getDeclaredField("mEditor");
			fEditor.setAccessible(true);
			Object editor = fEditor.get(editText);
			Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
			fCursorDrawable.setAccessible(true);
			Drawable[] drawables = new Drawable[2];
			drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
			drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
			drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			fCursorDrawable.set(editor, drawables);
		} catch (Throwable ignored) {
		}
	}


	/**
	 * Uses the stored CloudFront URL as is. Only when it is null or empty does it fall back to the
	 * Facebook picture URL for fbId, and when both are empty to the fixed API base URL.
	 */
	public static String getImageUrl(String cloudfrontUrl, String fbId) {
		String url = cloudfrontUrl;

		if (TextUtils.isEmpty(cloudfrontUrl)) {
			if (TextUtils.isEmpty(fbId)) {
				url = "https://api.sample-app.example/";
			} else {
				url = getFacebookProfilePictureUrl(fbId);
			}
		}
		return url;
	}

	/**
	 * Converts to epoch millis in the device time zone; unparsable text yields the current time.
	 */
	public static long getMillis(String date) {
		try {
			return sdf.parse(date).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	public static boolean isEmail(String email) {
		return email.contains("@") && (email.contains(".com") || email.contains(".co.in") || email.contains(".in") || email.contains(".net"));
	}

	/**
	 * Lowercases everything, then uppercases each letter that starts the string or follows
	 * whitespace. Any other non-letter also ends a word start, so "mary-ann o'neil" becomes
	 * "Mary-ann O'neil".
	 */
	public static String uppercaseFirstLetters(String str) {
		boolean prevWasWhiteSp = true;
		char[] chars = str.toLowerCase().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetter(chars[i])) {
				if (prevWasWhiteSp) {
					chars[i] = Character.toUpperCase(chars[i]);
				}
				prevWasWhiteSp = false;
			} else {
				prevWasWhiteSp = Character.isWhitespace(chars[i]);
			}
		}
		return new String(chars);
	}

	/**
	 * Steps back day days and min minutes from the parsed time. The calendar is lenient and each
	 * get recomputes the fields, so a negative value borrows from the larger unit: day 5 on the
	 * 3rd lands in the previous month, and min 20 at hh:10 gives 50 minutes past the hour before.
	 * Unparsable input returns 0.
	 */
	public static long getPrevMillis(String date, int day, int min) {
		try {
			Date dateObj = sdf.parse(date);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dateObj.getTime());
			cal.set(GregorianCalendar.DAY_OF_MONTH, cal.get(GregorianCalendar.DAY_OF_MONTH) - day);
			cal.set(GregorianCalendar.MINUTE, cal.get(GregorianCalendar.MINUTE) - min);
			return cal.getTimeInMillis();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Reformats to month.day.two-digit year; returns null when the string does not parse.
	 */
	public static String getDateInDotFormat(String date) {
		String date1 = null;
		Date okDate = null;
		try {
			okDate = sdf.parse(date);
		} catch (ParseException e) {
		}
		if (okDate != null) {
			date1 = sdfDot.format(okDate);
		}
		return date1;
	}

	/**
	 * Like the dot variant but with slashes; null on unparsable input.
	 */
	public static String getDateInForUFormat(String date) {
		String date1 = null;
		Date okDate = null;
		try {
			okDate = sdf.parse(date);
		} catch (ParseException e) {
		}
		if (okDate != null) {
			date1 = sdfDotSlash.format(okDate);
		}
		return date1;
	}

	/**
	 * Stored in the "user" file that JUser.clear empties, so after clear getAppStatus reads false.
	 */
	public static void setAppStatus(Context context,boolean isAppOpen){
		context.getSharedPreferences("user",Context.MODE_PRIVATE).edit().putBoolean("is_app_open",isAppOpen).commit();
	}

	public static boolean getAppStatus(Context context){
		return context.getSharedPreferences("user",Context.MODE_PRIVATE).getBoolean("is_app_open",false);
	}

	/**
	 * Formats epoch millis in the device time zone; the slash variant below prints a four-digit
	 * year.
	 */
	public static String getDateFromLongToDotFormat(long date){
		return sdfDot.format(new Date(date));
	}
	public static String getDateFromLongToDotFormatSlash(long date){

		return sdfDotSlashNew.format(new Date(date));
	}

	/**
	 * Blocking network request on the calling thread. Returns null on an IOException, and also
	 * when the downloaded bytes do not decode to an image.
	 */
	public static Bitmap getFacebookProfilePicture(String userID) {
		Bitmap bitmap = null;
		try {
			URL imageURL = new URL("https://graph.facebook.com/" + userID + "/picture?type=large");
			bitmap = BitmapFactory.decodeStream(imageURL.openConnection().getInputStream());
		} catch (IOException e) {
			return null;
		}
		return bitmap;
	}

	public static String getFacebookProfilePictureUrl(String userID) {
		String url = "https://graph.facebook.com/" + userID + "/picture?type=large";
		return url;
	}

	public static String getTwoUpperChar(String name) {
		String res = "";
		// Splitting "Ann Lee Cole" gives "AC"; " Lee" (no first name) gives "L", an empty name "".
		String token[] = name.trim().split(" ");
		if (token.length >= 2) {
			res = token[0].substring(0, 1) + token[token.length - 1].substring(0, 1);
		} else if (!token[0].isEmpty()) {
			res = token[0].substring(0, 1);
		}
		return res;
	}

	/**
	 * Collects the first character of every run of non-space characters, keeping case and
	 * punctuation, so "ann  lee-cole" gives "al". Only the space character separates words; a tab
	 * does not.
	 */
	public static String firstLetterWord(String name) {
		String res = "";
		boolean flag = true;

		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == ' ') {
				flag = true;
			} else if (name.charAt(i) != ' ' && flag == true) {
				res += name.charAt(i);
				flag = false;
			}
		}
		return res;
	}

	/**
	 * First character unchanged, or "a" for a null or empty name.
	 */
	public static String getUpperChar(String name) {
		String res = "a";

		if (name != null && name.length() >= 1) {
			res = name.substring(0, 1);
		}
		return res;
	}

	/**
	 * Indexes 0 to 25 map in order to colours a to z, and 26 to 35 all map to v. Any other index,
	 * negatives included, gives black.
	 */
	public static int getRandomcolor(int index) {
		int colorid = R.color.v;
		switch (index) {
			case 0:
				colorid = R.color.a;
				break;
			case 1:
				colorid = R.color.b;
				break;
			case 2:
				colorid = R.color.c;
				break;
			case 3:
				colorid = R.color.d;
				break;
			case 4:
				colorid = R.color.e;
				break;
			case 5:
				colorid = R.color.f;
				break;
			case 6:
				colorid = R.color.g;
				break;
			case 7:
				colorid = R.color.h;
				break;
			case 8:
				colorid = R.color.i;
				break;
			case 9:
				colorid = R.color.j;
				break;
			case 10:
				colorid = R.color.k;
				break;
			case 11:
				colorid = R.color.l;
				break;
			case 12:
				colorid = R.color.m;
				break;
			case 13:
				colorid = R.color.n;
				break;
			case 14:
				colorid = R.color.o;
				break;
			case 15:
				colorid = R.color.p;
				break;
			case 16:
				colorid = R.color.q;
				break;
			case 17:
				colorid = R.color.r;
				break;
			case 18:
				colorid = R.color.s;
				break;
			case 19:
				colorid = R.color.t;
				break;
			case 20:
				colorid = R.color.u;
				break;
			case 21:
				colorid = R.color.v;
				break;
			case 22:
				colorid = R.color.w;
				break;
			case 23:
				colorid = R.color.x;
				break;
			case 24:
				colorid = R.color.y;
				break;
			case 25:
				colorid = R.color.z;
				break;
			case 26:
				colorid = R.color.v;
				break;
			case 27:
				colorid = R.color.v;
				break;
			case 28:
				colorid = R.color.v;
				break;
			case 29:
				colorid = R.color.v;
				break;
			case 30:
				colorid = R.color.v;
				break;
			case 31:
				colorid = R.color.v;
				break;
			case 32:
				colorid = R.color.v;
				break;
			case 33:
				colorid = R.color.v;
				break;
			case 34:
				colorid = R.color.v;
				break;
			case 35:
				colorid = R.color.v;
				break;
			default:
				colorid = R.color.black;
				break;
		}
		return colorid;
	}

	/**
	 * Matches the whole lowercased string, so only a single letter or digit hits a case. "B" gives
	 * colour b and "2" also gives b, while "" or "ab" give black. Digits reuse letter colours,
	 * with 1 mapped to z and 0 to l.
	 */
	public static int getAlphabetImagesBlog(String letter) {
		int colorid = R.color.z;
		switch (letter.toLowerCase()) {
			case "a":
				colorid = R.color.a;
				break;
			case "b":
				colorid = R.color.b;
				break;
			case "c":
				colorid = R.color.c;
				break;
			case "d":
				colorid = R.color.d;
				break;
			case "e":
				colorid = R.color.e;
				break;
			case "f":
				colorid = R.color.f;
				break;
			case "g":
				colorid = R.color.g;
				break;
			case "h":
				colorid = R.color.h;
				break;
			case "i":
				colorid = R.color.i;
				break;
			case "j":
				colorid = R.color.j;
				break;
			case "k":
				colorid = R.color.k;
				break;
			case "l":
				colorid = R.color.l;
				break;
			case "m":
				colorid = R.color.m;
				break;
			case "n":
				colorid = R.color.n;
				break;
			case "o":
				colorid = R.color.o;
				break;
			case "p":
				colorid = R.color.p;
				break;
			case "q":
				colorid = R.color.q;
				break;
			case "r":
				colorid = R.color.r;
				break;
			case "s":
				colorid = R.color.s;
				break;
			case "t":
				colorid = R.color.t;
				break;
			case "u":
				colorid = R.color.u;
				break;
			case "v":
				colorid = R.color.v;
				break;
			case "w":
				colorid = R.color.w;
				break;
			case "x":
				colorid = R.color.x;
				break;
			case "y":
				colorid = R.color.y;
				break;
			case "z":
				colorid = R.color.z;
				break;
			case "1":
				colorid = R.color.z;
				break;
			case "2":
				colorid = R.color.b;
				break;
			case "3":
				colorid = R.color.c;
				break;
			case "4":
				colorid = R.color.d;
				break;
			case "5":
				colorid = R.color.e;
				break;
			case "6":
				colorid = R.color.f;
				break;
			case "7":
				colorid = R.color.g;
				break;
			case "8":
				colorid = R.color.h;
				break;
			case "9":
				colorid = R.color.i;
				break;
			case "0":
				colorid = R.color.l;
				break;
			default:
				colorid = R.color.black;
				break;
		}
		return colorid;
	}

	/**
	 * The window token comes from the focused view, so with nothing focused the keyboard is left
	 * alone.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager)
				activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Ids 1 to 3 get their own icon; every other id, 4 included, gets the mutual interest one.
	 */
	public static int getRelationTypeIcon(int relationId) {
		int resId = R.drawable.ic_mutual_interest;
		switch (relationId) {
			case 1:
				resId = R.drawable.ic_business;
				break;
			case 2:
				resId = R.drawable.ic_friendship;
				break;
			case 3:
				resId = R.drawable.ic_dating;
				break;
		}

		return resId;
	}

	/**
	 * Only 1 to 4 resolve; any other id returns 0, which names no resource.
	 */
	public static int getRelationTypeIconBigAll(int relationId) {
		int resId = 0;
		switch (relationId) {
			case 1:
				resId = R.drawable.ic_business;
				break;
			case 2:
				resId = R.drawable.ic_friendship;
				break;
			case 3:
				resId = R.drawable.ic_dating;
				break;
			case 4:
				resId = R.drawable.ic_mutual_interest;
				break;
		}

		return resId;
	}

	/**
	 * Round icons; any id outside 1 to 3 falls back to the mutual interest one.
	 */
	public static int getRelationTypeIconSmall(int relationId) {
		int resId = R.drawable.ic_mutual_interest_round;
		switch (relationId) {
			case 1:
				resId = R.drawable.ic_business_round;
				break;
			case 2:
				resId = R.drawable.ic_friendship_round;
				break;
			case 3:
				resId = R.drawable.ic_dating_round;
				break;
		}

		return resId;
	}

	/**
	 * Round icons for 1 to 4; 0 for any other id.
	 */
	public static int getRelationTypeIconSmallAll(int relationId) {
		int resId = 0;
		switch (relationId) {
			case 1:
				resId = R.drawable.ic_business_round;
				break;
			case 2:
				resId = R.drawable.ic_friendship_round;
				break;
			case 3:
				resId = R.drawable.ic_dating_round;
				break;
			case 4:
				resId = R.drawable.ic_mutual_interest_round;
				break;
		}

		return resId;
	}

	public static int getRelationTypeImage(int relationId) {
		int resId;
		switch (relationId) {
			case 1:
				resId = R.drawable.ic_cat_business_svg;
				break;
			case 2:
				resId = R.drawable.ic_cat_friendship_svg;
				break;
			case 3:
				resId = R.drawable.ic_cat_dating_svg;
				break;
			case 4:
				resId = R.drawable.ic_cat_interests_svg;
				break;
			default:
				resId = 0;
		}
		return resId;
	}

	/**
	 * Ids 1 to 3 get their own label; 4 and unknown ids alike read "Mutual Interest".
	 */
	public static String getRelationTypeText(int relationId) {
		String str;
		switch (relationId) {
			case 1:
				str = "Business";
				break;
			case 2:
				str = "Friendship";
				break;
			case 3:
				str = "Dating";
				break;
			default:
				str = "Mutual Interest";
		}
		return str;
	}


	/**
	 * Concatenates lines without their breaks, since readLine strips them, so lines "a" and "b"
	 * yield "ab". Bytes decode with the platform default charset. A read failure returns the text
	 * gathered so far, and an asset that cannot be opened yields an empty string.
	 */
	public static String readContentFromAssetsFile(Context context, String name) {
		String tContent = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name)));
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				tContent += mLine;
			}
		} catch (IOException e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return tContent;
	}

	/**
	 * Keeps ASCII digits only: "+1 (23) 45-6" gives "123456".
	 */
	public static String getNumeric(String newPhone) {
		return newPhone.replaceAll("[^0-9]", "").replace(" ", "");
	}

	/**
	 * Builds an HTTP Basic value from the stored user_id and user_token. A missing value counts as
	 * empty, so with neither stored only ":" is encoded. NO_WRAP keeps the Base64 on one line, as
	 * a header value needs.
	 */
	public static String getHeader(SharedPreferences preferences) {
		String userId = preferences.getString("user_id", "");
		String userToken = preferences.getString("user_token", "");
		String mBasicAuthKey = "Basic " + Base64.encodeToString((userId + ":" + userToken).getBytes(), Base64.NO_WRAP);
		return mBasicAuthKey;
	}

	public static void removeMyProfileFromDB(String phoneNumber){
		// The phones are selected before they are deleted, since ActiveAndroid's Delete query
		// returns null, not the removed rows; only the first row's contact is then removed along
		// with its emails.
		List<TablePhone> phones = new Select().from(TablePhone.class).where("Phone =?",phoneNumber)
				.execute();
		new Delete().from(TablePhone.class).where("Phone =?",phoneNumber).execute();
		if (phones.size() > 0){
			// The id comes through the first phone row's contacts link. The contact is deleted by
			// that id, along with every email whose Contacts column holds it.
			long contactId = phones.get(0).contacts.getId();
			Model.delete(TableContacts.class, contactId);
			new Delete().from(TableEmail.class).where("Contacts =?", contactId).execute();
		}

	}

}
