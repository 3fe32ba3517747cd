package com.talnovik.introze.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts added, updated and deleted since the last sync.
 */
public class Contacts {
    /**
     * Lists start empty, so an unchanged category is written as [] rather than left out.
     */
    public List<Add> add = new ArrayList<>();
    public List<Update> update = new ArrayList<>();
    public List<Delete> delete = new ArrayList<>();
}
