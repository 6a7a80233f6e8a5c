/*
 * Only meta.status is kept. Compare it with "ok" using equals, because it is a String.
 */
package com.obnovan.mouse.bean;

/**
 * Reply of posts/delete.json: {meta:{status}}; status "ok" = deleted.
 */
public class DeleteTopic {
    private Meta meta;

    public Meta getMeta() {
        return meta;
    }

    public static class Meta {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
