// Stand-in for the viethoa fast scroller's AlphabetItem.
package com.viethoa.models;

/** A letter of the fast scroller's index; only named as a type. */
public class AlphabetItem {
}
