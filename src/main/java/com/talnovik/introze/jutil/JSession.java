/*
 * Holds mutable static fields shared process-wide, with no synchronization.
 */
package com.talnovik.introze.jutil;

public class JSession {
    public static int rel_id;
    public static String introzeId, category, urlRel, chatUserName;

}
