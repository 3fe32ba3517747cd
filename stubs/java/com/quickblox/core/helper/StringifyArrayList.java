// Stand-in for the QuickBlox SDK class StringifyArrayList.
package com.quickblox.core.helper;

import java.util.ArrayList;

/**
 * toString stays ArrayList's here; the SDK joins items with commas.
 */
public class StringifyArrayList<T> extends ArrayList<T> {
}
