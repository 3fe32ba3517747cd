// Stands in for the app's backend: the records it keeps in memory.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    private Model() {
    }

    static final class User {
        int id;
        String token, first = "", last = "", email = "", password, fbId = "", image = "", inviteCode;
        String mobile = "", pendingMobile, otp, resetToken;
        boolean mobileVerified, contactSync;
        int chatId, invitedBy, balance;
        final List<Email> emails = new ArrayList<>();
        /** "introduce me to" texts by type-1: business, friendship, dating, mutual interests. */
        final String[] feed = {"", "", "", ""};
        final long[] feedTime = new long[4];
        /** push invite/for/by/money, then email invite/for/by/money; 1 = on. */
        final int[] notif = {1, 1, 1, 1, 1, 1, 1, 1};
        final Set<Integer> blocked = new LinkedHashSet<>(), muted = new LinkedHashSet<>();
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
        Card card;
        Bank bank;

        String name() {
            return (first + " " + last).trim();
        }
    }

    static final class Email {
        int id;
        String email, token;
        boolean verified;
    }

    static final class Contact {
        String id, first = "", last = "";
        final List<String> phones = new ArrayList<>(), emails = new ArrayList<>();
    }

    /** One side of an introduction: a user, or a contact of the introducer reached by email/phone. */
    static final class Party {
        int userId, status;
        String contactId = "", first = "", last = "", email = "", phone = "";
        boolean matchRead;
    }

    static final class Intro {
        int id, by, type;
        String reason = "";
        long created, matched;
        boolean byRead;
        final Party p1 = new Party(), p2 = new Party();
    }

    static final class ThankYou {
        int id, from, to, amount;
        String message = "";
        long date;
        boolean read;
    }

    static final class Point {
        int earner, points;
        int[] forUsers;
        String first = "", last = "", image = "", message = "";
    }

    static final class Card {
        String last4, name, type;
        int month, year;
    }

    static final class Bank {
        String account, routing, name;
    }

    static final class Withdrawal {
        int user, amount;
        long date;
    }
}
