/*
 * Shared names for the local SQLite database, its version, table, column and empty-result marker.
 */
package com.talnovik.introze.database;

public interface DataBaseConstant {
    String DATABASE_NAME = "introze_dp";
    int DATABASE_VERSION = 1;
    String HOME_DATA_TABLE_NAME = "home_data";
    String NO_DATA_FOUND = "No data found!";
    String ROW_DATA = "row_data";
}
