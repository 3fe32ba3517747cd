package com.talnovik.introze.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone-book contact; identifier is the phone-book contact id.
 */
public class Add {
    /**
     * The bare phone-book id, unlike Update and Delete, which prefix the user id.
     */
    public String identifier;
    public String first_name;
    public String last_name;
    public List<String> phone = new ArrayList<>();
    public List<String> email = new ArrayList<>();
}
