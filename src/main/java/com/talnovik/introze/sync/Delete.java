package com.talnovik.introze.sync;

/**
 * A removed contact; identifier is "<user_id>_<phone-book contact id>".
 */
public class Delete {
    /**
     * Prefixed form: user 12 and contact 345 give "12_345".
     */
    public String identifier;
}
