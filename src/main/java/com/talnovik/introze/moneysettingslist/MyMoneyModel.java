package com.talnovik.introze.moneysettingslist;

/**
 * One thank-you row; also passed as JSON to ThankUReceiveActivity, so the field names match
 * ProfileFragment.MyModel.
 */
public class MyMoneyModel {
    /**
     * Field names are the JSON keys; renaming one breaks the match with ProfileFragment.MyModel.
     */
    public int id;
    public String fullName, feed, money, date;
    public int thankUId;

    public MyMoneyModel(int id, String fullName, String feed, String money, String date, int thankUId) {
        this.id = id;
        this.fullName = fullName;
        this.feed = feed;
        this.money = money;
        this.date = date;
        this.thankUId = thankUId;
    }
}
