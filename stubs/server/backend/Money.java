// Stands in for the app's backend: cards and the billing service, thank-you money, bank details,
// withdrawals.
package backend;

import static backend.Backend.fail;
import static backend.Backend.o;
import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Model.Card;
import backend.Model.ThankYou;
import backend.Model.User;

final class Money {
    /** The service fee on a thank-you, in percent. */
    private static final double FEE_PERCENT = 2.9;
    private final Backend b;

    Money(Backend b) {
        this.b = b;
    }

    /** The card on file, flat and under "data" (the app reads both shapes). */
    Object getCard(Req r) {
        Card c = r.user.card;
        if (c == null) {
            return fail("You have no card on file. Please add a card.");
        }
        Map<String, Object> card = o("month", c.month, "year", c.year, "name", c.name, "last_4", c.last4, "card_type", c.type);
        Map<String, Object> reply = o("success", true, "result", "success", "message", c.type + " ending in " + c.last4, "data", card);
        reply.putAll(card);
        return reply;
    }

    /** card_number (15-16 digits, Luhn), month (0-11, as the app sends it), year, name. */
    Object addCard(Req r) {
        String number = r.p("card_number").replaceAll("[ -]", "");
        int month = r.num("month"), year = r.num("year");
        if (!number.matches("\\d{15,16}") || !luhn(number)) {
            return fail("Please enter a valid card number.");
        }
        if (month < 0 || month > 11 || year < 0) {
            return fail("Please enter the card's expiry month and year.");
        }
        Calendar now = Calendar.getInstance();
        if (year < now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH)) {
            return fail("This card has expired.");
        }
        if (r.p("name").isEmpty()) {
            return fail("Please enter the name on the card.");
        }
        Card c = new Card();
        c.last4 = number.substring(number.length() - 4);
        c.name = r.p("name");
        c.month = month;
        c.year = year;
        c.type = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Card";
        r.user.card = c;
        return ok("Your " + c.type + " ending in " + c.last4 + " has been saved.");
    }

    Object feeDetails(Req r) {
        int amount = r.num("amount");
        if (amount <= 0) {
            return fail("Please select an amount.");
        }
        double total = Math.round(amount * (100 + FEE_PERCENT)) / 100.0;
        return o("success", true, "result", "success", "total_amount", total, "fees", String.valueOf(FEE_PERCENT));
    }

    /** Charges the sender's card through the billing service (declined unless a test set it to pay). */
    Object sendThankYou(Req r) {
        User to = b.user(r.num("to_user_id"));
        int amount = r.num("amount");
        if (to == null || to == r.user) {
            return fail("This person cannot receive a thank-you.");
        }
        if (amount <= 0) {
            return fail("Please select an amount.");
        }
        if (r.user.card == null) {
            return fail("Please add a card first.");
        }
        if (!b.paymentsPay) {
            return fail("Your card ending in " + r.user.card.last4 + " was declined.");
        }
        ThankYou t = new ThankYou();
        t.id = b.nextId++;
        t.from = r.user.id;
        t.to = to.id;
        t.amount = amount;
        t.message = r.form.getOrDefault("message", "").trim();
        t.date = b.now();
        b.thanks.add(t);
        to.balance += amount;
        return ok("Your Thank You $$$ has been sent.");
    }

    /** thank_you_received or thank_you_sent, newest first. */
    Object thankYous(Req r, boolean received) {
        List<Object> list = new ArrayList<>();
        for (int n = b.thanks.size() - 1; n >= 0; n--) {
            ThankYou t = b.thanks.get(n);
            if ((received ? t.to : t.from) == r.user.id) {
                list.add(row(t, received));
            }
        }
        return o("success", true, "result", "success", "thank_you_data", list);
    }

    private Map<String, Object> row(ThankYou t, boolean received) {
        User other = b.user(received ? t.from : t.to);
        String side = received ? "by_" : "to_";
        return o(side + "user_id", other.id, side + "first_name", other.first, side + "last_name", other.last,
                "message", t.message, "amount", t.amount, "date", Backend.date(t.date), "thank_you_id", t.id);
    }

    Object thankYouDetail(Req r) {
        for (ThankYou t : b.thanks) {
            if (t.id == r.seg(1) && (t.to == r.user.id || t.from == r.user.id)) {
                return o("success", true, "data", row(t, t.to == r.user.id));
            }
        }
        return fail("Thank-you not found.");
    }

    /** to_id: received thank-you ids, comma separated, now seen. */
    Object markSendTo(Req r) {
        for (String id : r.p("to_id").split(",")) {
            for (ThankYou t : b.thanks) {
                if (t.to == r.user.id && String.valueOf(t.id).equals(id.trim())) {
                    t.read = true;
                }
            }
        }
        return ok("Marked as read.");
    }

    Object myMoney(Req r) {
        int unread = 0;
        for (ThankYou t : b.thanks) {
            unread += t.to == r.user.id && !t.read ? 1 : 0;
        }
        return o("success", true, "result", "success", "amount", r.user.balance, "unread_count", unread,
                "unread_rec_count", unread, "unread_sent_count", 0);
    }

    Object checkBank(Req r) {
        Model.Bank bank = r.user.bank;
        return o("success", true, "result", "success", "message", bank == null ? "You have not added bank details yet." : "",
                "account_number", bank == null ? "" : bank.account, "routing_number", bank == null ? "" : bank.routing,
                "name", bank == null ? "" : bank.name);
    }

    Object addBank(Req r) {
        if (!r.p("routing_number").matches("\\d{9}")) {
            return fail("The routing number must have 9 digits.");
        }
        if (!r.p("account_number").matches("\\d{6,17}")) {
            return fail("Please enter a valid account number.");
        }
        if (r.p("name").isEmpty()) {
            return fail("Please enter the bank account holder's name.");
        }
        Model.Bank bank = new Model.Bank();
        bank.account = r.p("account_number");
        bank.routing = r.p("routing_number");
        bank.name = r.p("name");
        r.user.bank = bank;
        return ok("Your bank details have been saved.");
    }

    /** Pays the whole balance out to the bank account on file. */
    Object withdraw(Req r) {
        User u = r.user;
        if (u.bank == null) {
            return fail("Please add your bank details first.");
        }
        if (u.balance <= 0) {
            return fail("You have no money to withdraw.");
        }
        Model.Withdrawal w = new Model.Withdrawal();
        w.user = u.id;
        w.amount = u.balance;
        w.date = b.now();
        b.withdrawals.add(w);
        u.balance = 0;
        return ok("$" + w.amount + " will be sent to your account ending in "
                + u.bank.account.substring(u.bank.account.length() - 4) + ".");
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }
}
