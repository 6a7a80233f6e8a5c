/*
 * Wraps the single Update object of the version file plus a client-set flag; readers compare their
 * own version code with min and cur.
 */
package com.obnovan.mouse.bean;

/**
 * update.json: {update:{min,cur,desc,url}}. min and cur are version codes: below min the update
 * is forced, below cur it is offered. force_update is set by the client after parsing.
 */
public class VersionBean {
    private Update update;
    /**
     * Public and mutable, not part of the parsed Update: with min 5, cur 8 and an installed code 6
     * it would stay false while the update is only offered.
     */
    public boolean force_update;

    public Update getUpdate() {
        return update;
    }

    public static class Update {
        private int min;
        private int cur;
        private String desc;
        private String url;

        public int getMin() {
            return min;
        }

        public int getCur() {
            return cur;
        }

        public String getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }
    }
}
