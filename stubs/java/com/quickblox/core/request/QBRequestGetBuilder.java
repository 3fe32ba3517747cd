// Stand-in for the QuickBlox SDK class QBRequestGetBuilder.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int limit;
    private int skip;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    /** 0 when no limit was set. */
    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }
}
