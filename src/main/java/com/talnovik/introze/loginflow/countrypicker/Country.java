/*
 * Holds one country's name, code and short name, with a comparator that orders countries by name.
 */
package com.talnovik.introze.loginflow.countrypicker;

import java.util.Comparator;

public class Country {
    String countryName;
    String countryCode;
    String countryShortName;
    /**
     * Compares upper-cased names, so ordering ignores case: "albania" and "Brazil" become
     * "ALBANIA" and "BRAZIL", and "albania" sorts first. A null name in either country throws a
     * NullPointerException.
     */
    public static Comparator<Country> NameComparator
            = new Comparator<Country>() {

        public int compare(Country s1, Country s2) {

            //ascending order
            return s1.getCountryName().toUpperCase().compareTo(s2.getCountryName().toUpperCase());
        }

    };

    /**
     * Stores the three values as given, with no checks, so any of them may be null.
     */
    public Country(String name,String code,String short_name){
        this.countryName = name;
        this.countryCode = code;
        this.countryShortName = short_name;
    }

    public String getCountryShortName() {
        return countryShortName;
    }

    public void setCountryShortName(String countryShortName) {
        this.countryShortName = countryShortName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
