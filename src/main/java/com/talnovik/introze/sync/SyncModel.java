package com.talnovik.introze.sync;

/**
 * The contacts file uploaded for the server's contact sync: {"contacts":{...}}.
 */
public class SyncModel {
    /**
     * Left null, Gson omits "contacts" from the file entirely.
     */
    public Contacts contacts;
}
