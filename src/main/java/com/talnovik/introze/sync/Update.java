package com.talnovik.introze.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * A changed contact; identifier is "<user_id>_<phone-book contact id>".
 */
public class Update {
    /**
     * The prefixed id, unlike Add. contact_id is a separate plain number.
     */
    public String identifier;
    public int contact_id;
    public String first_name;
    public String last_name;
    public List<String> phone = new ArrayList<>();
    public List<String> email = new ArrayList<>();
}
