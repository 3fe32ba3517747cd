// Stands in for the app's backend: accounts, sign-in, email codes, OTP, profile, emails, devices,
// notification settings.
package backend;

import static backend.Backend.fail;
import static backend.Backend.o;
import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Model.Email;
import backend.Model.User;

final class Accounts {
    private final Backend b;

    Accounts(Backend b) {
        this.b = b;
    }

    /** The "data" object of every user reply (read by the app as UserDetails). */
    Map<String, Object> profile(User u) {
        List<Object> emails = new ArrayList<>();
        for (Email e : u.emails) {
            emails.add(o("id", e.id, "email", e.email, "is_verified", e.verified));
        }
        return o("id", u.id, "first_name", u.first, "last_name", u.last, "email", u.email,
                "mobile", u.mobileVerified ? u.mobile : "", "mobile_verified", u.mobileVerified,
                "multiple_email", emails, "facebook_id", u.fbId, "fb_id", u.fbId, "user_image", u.image,
                "feed", feed(u), "balance", u.balance, "profile_points", points(u.id),
                "invite_code", u.inviteCode, "user_chat_id", u.chatId);
    }

    static Map<String, Object> feed(User u) {
        return o("business", u.feed[0], "friendship", u.feed[1], "dating", u.feed[2], "mutual_interests", u.feed[3]);
    }

    int points(int userId) {
        int sum = 0;
        for (Model.Point p : b.points) {
            sum += p.earner == userId ? p.points : 0;
        }
        return sum;
    }

    /** The reply of login and of both sign-ups; the contacts file named at sign-in is synced now if it was uploaded. */
    private Map<String, Object> signedIn(User u, String contactKey, String message) {
        boolean synced = b.social.syncFile(u, contactKey);
        Map<String, Object> data = profile(u);
        data.put("unique_token", u.token);
        if (u.chatId == 0) {
            data.remove("user_chat_id");
        }
        return o("success", true, "message", message, "do_manual_sync", !synced, "data", data);
    }

    Object login(Req r) {
        User u = b.byLoginEmail(r.p("email"));
        if (u == null || u.password == null || !u.password.equals(r.form.get("password"))) {
            return fail("Invalid email or password.");
        }
        return signedIn(u, r.p("contact_s3_key"), "Welcome back, " + u.first + "!");
    }

    /** Sign-up by email code, or sign-in/sign-up with Facebook when facebook_id is sent. */
    Object user(Req r) {
        String fbId = r.p("facebook_id");
        String email = r.p("email");
        if (!fbId.isEmpty()) {
            User u = null;
            for (User x : b.users.values()) {
                u = fbId.equals(x.fbId) ? x : u;
            }
            if (u == null && !email.isEmpty()) {
                u = b.byLoginEmail(email);
            }
            boolean isNew = u == null;
            if (isNew) {
                u = b.newUser(r.p("first_name"), r.p("last_name"), email, null);
            }
            u.fbId = fbId;
            return signedIn(u, r.p("contact_s3_key"), isNew ? "Your account has been created." : "Welcome back, " + u.first + "!");
        }
        String password = r.form.getOrDefault("password", "");
        if (r.p("first_name").isEmpty() || r.p("last_name").isEmpty() || email.isEmpty() || password.isEmpty()) {
            return fail("Please fill out all fields.");
        }
        if (password.length() < 6 || password.length() > 32) {
            return fail("Your password must be 6 to 32 characters long.");
        }
        if (!password.equals(r.form.get("c_password"))) {
            return fail("The passwords do not match.");
        }
        if (b.byLoginEmail(email) != null || b.byVerifiedEmail(email) != null) {
            return fail("This email is already registered.");
        }
        String code = b.emailCodes.get(email.toLowerCase());
        if (code == null || !code.equalsIgnoreCase(r.p("email_code"))) {
            return fail("The confirmation code is not correct.");
        }
        b.emailCodes.remove(email.toLowerCase());
        User u = b.newUser(r.p("first_name"), r.p("last_name"), email, password);
        for (User x : b.users.values()) {
            u.invitedBy = x != u && x.inviteCode.equalsIgnoreCase(r.p("invite_code")) ? x.id : u.invitedBy;
        }
        return signedIn(u, r.p("contact_s3_key"), "Your account has been created.");
    }

    Object generateCode(Req r) {
        String email = r.p("email");
        if (!validEmail(email)) {
            return fail("Please enter a valid email address.");
        }
        if (b.byLoginEmail(email) != null || b.byVerifiedEmail(email) != null) {
            return fail("This email is already registered.");
        }
        b.emailCodes.put(email.toLowerCase(), b.digits(4));
        return ok("We have sent a confirmation code to " + email + ".");
    }

    Object forgotPassword(Req r) {
        User u = b.byLoginEmail(r.p("email"));
        if (u == null) {
            return fail("No account was found for " + r.p("email") + ".");
        }
        u.resetToken = b.randomHex(20);
        return ok("We have sent a link to reset your password to " + u.email + ".");
    }

    Object resetPassword(Req r) {
        String password = r.form.getOrDefault("password", "");
        for (User u : b.users.values()) {
            if (u.resetToken != null && u.resetToken.equals(r.p("token"))) {
                if (password.length() < 6 || password.length() > 32) {
                    return fail("Your password must be 6 to 32 characters long.");
                }
                u.password = password;
                u.resetToken = null;
                return ok("Your password has been changed. Please log in.");
            }
        }
        return fail("This link is not valid any more. Please ask for a new one.");
    }

    Object addMobile(Req r) {
        String mobile = r.p("mobile");
        if (Backend.phone(mobile).length() < 10) {
            return fail("Please enter a valid mobile number.");
        }
        User other = b.byPhone(mobile);
        if (other != null && other != r.user) {
            return fail("This mobile number is already in use.");
        }
        r.user.pendingMobile = mobile;
        r.user.otp = b.digits(4);
        return ok("We have sent a verification code to " + mobile + ".");
    }

    Object verifyOtp(Req r) {
        User u = r.user;
        if (u.otp == null || !Backend.phone(u.pendingMobile).equals(Backend.phone(r.p("mobile")))) {
            return fail("Please ask for a new verification code.");
        }
        if (!u.otp.equals(r.p("otp"))) {
            return fail("The verification code is not correct.");
        }
        u.mobile = u.pendingMobile;
        u.mobileVerified = true;
        u.otp = null;
        u.pendingMobile = null;
        return o("success", true, "message", "Your mobile number has been verified.", "data", profile(u));
    }

    Object profileTab(Req r) {
        return o("success", true, "message", "", "data", profile(r.user));
    }

    Object userPoint(Req r) {
        return o("success", true, "data", String.valueOf(points(r.user.id)));
    }

    Object updateProfile(Req r) {
        if (r.p("first_name").isEmpty() || r.p("last_name").isEmpty()) {
            return fail("Please enter your first and last name.");
        }
        String password = r.form.getOrDefault("password", "");
        if (!password.isEmpty() && (password.length() < 6 || password.length() > 32)) {
            return fail("Your password must be 6 to 32 characters long.");
        }
        r.user.first = r.p("first_name");
        r.user.last = r.p("last_name");
        if (!password.isEmpty()) {
            r.user.password = password;
        }
        return ok("Your profile has been updated.");
    }

    Object updateFirstName(Req r) {
        if (r.p("first_name").isEmpty()) {
            return fail("Please enter your first name.");
        }
        r.user.first = r.p("first_name");
        return ok("Your first name has been updated.");
    }

    Object updateLastName(Req r) {
        if (r.p("last_name").isEmpty()) {
            return fail("Please enter your last name.");
        }
        r.user.last = r.p("last_name");
        return ok("Your last name has been updated.");
    }

    Object changePassword(Req r) {
        String password = r.form.getOrDefault("password", "");
        if (password.length() < 6 || password.length() > 32) {
            return fail("Your password must be 6 to 32 characters long.");
        }
        r.user.password = password;
        return ok("Your password has been changed.");
    }

    Object addEmail(Req r) {
        String email = r.p("email");
        if (!validEmail(email)) {
            return fail("Please enter a valid email address.");
        }
        if (inUse(email)) {
            return fail("This email address is already in use.");
        }
        if (r.user.emails.size() >= 3) {
            return fail("You can add up to 3 email addresses.");
        }
        Email e = new Email();
        e.id = b.nextId++;
        e.email = email;
        e.token = b.randomHex(20);
        r.user.emails.add(e);
        return ok("We have sent a verification link to " + email + ".");
    }

    Object updateEmail(Req r) {
        Email e = email(r.user, r.num("email_id"));
        if (e == null || e.email.equalsIgnoreCase(r.user.email)) {
            return fail("This email address cannot be changed.");
        }
        if (!validEmail(r.p("email")) || inUse(r.p("email"))) {
            return fail("Please enter a valid email address that is not in use.");
        }
        e.email = r.p("email");
        e.verified = false;
        e.token = b.randomHex(20);
        return ok("We have sent a verification link to " + e.email + ".");
    }

    Object sendLink(Req r) {
        Email e = email(r.user, r.seg(2));
        if (e == null) {
            return fail("Email address not found.");
        }
        if (e.verified) {
            return ok(e.email + " is already verified.");
        }
        e.token = b.randomHex(20);
        return ok("We have sent a verification link to " + e.email + ".");
    }

    Object verifyEmail(Req r) {
        for (Email e : r.user.emails) {
            if (e.token != null && e.token.equals(r.segs[2])) {
                e.verified = true;
                e.token = null;
                return ok(e.email + " has been verified.");
            }
        }
        return fail("This verification link is not valid.");
    }

    Object deleteEmail(Req r) {
        Email e = email(r.user, r.seg(1));
        if (e == null || e.email.equalsIgnoreCase(r.user.email)) {
            return b.json(400, fail("Your primary email address cannot be deleted."));
        }
        r.user.emails.remove(e);
        return ok(e.email + " has been deleted.");
    }

    /** The picture is an uploaded object's key (profile_picture=key) or a multipart file. */
    Object uploadPicture(Req r) {
        String key = r.p("profile_picture");
        if (r.file != null) {
            key = "profile_image/" + r.user.id + "_" + b.now() + ".jpg";
            b.objects.put(key, r.file);
        }
        if (key.isEmpty()) {
            return fail("Please choose a picture.");
        }
        r.user.image = Backend.objectUrl(key);
        return ok("Your profile picture has been updated.");
    }

    Object device(Req r) {
        if (r.p("device_unique_id").isEmpty()) {
            return fail("The device id is missing.");
        }
        r.user.devices.put(r.p("device_unique_id"), r.form);
        return ok("Your device has been registered.");
    }

    Object addChatId(Req r) {
        if (r.num("user_chat_id") <= 0) {
            return fail("The chat id is missing.");
        }
        r.user.chatId = r.num("user_chat_id");
        return ok("Your chat account has been saved.");
    }

    private static final String[] NOTIFICATIONS = {"push_invite", "push_for_success", "push_by_success", "push_money",
            "email_invite", "email_for_success", "email_by_success", "email_money"};

    Object getNotification(Req r) {
        Map<String, Object> settings = o();
        for (int i = 0; i < NOTIFICATIONS.length; i++) {
            settings.put(NOTIFICATIONS[i], r.user.notif[i]);
        }
        return o("success", true, "result", "success", "notification_setting", settings);
    }

    Object setNotification(Req r) {
        for (int i = 0; i < NOTIFICATIONS.length; i++) {
            if (!r.p(NOTIFICATIONS[i]).isEmpty()) {
                r.user.notif[i] = r.p(NOTIFICATIONS[i]).equals("1") ? 1 : 0;
            }
        }
        return ok("Your notification settings have been saved.");
    }

    private Email email(User u, int id) {
        for (Email e : u.emails) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private boolean inUse(String email) {
        for (User u : b.users.values()) {
            for (Email e : u.emails) {
                if (e.email.equalsIgnoreCase(email)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
