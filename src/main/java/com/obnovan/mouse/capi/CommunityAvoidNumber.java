/*
 * Declares native calls that all act on a communityId handle and return an int status. The class
 * loads no native library itself, so a library providing these methods has to be loaded before the
 * first call.
 */
package com.obnovan.mouse.capi;

public class CommunityAvoidNumber {
    private static CommunityAvoidNumber communityAvoidNumber;

    public static CommunityAvoidNumber getInstance() {
        if (communityAvoidNumber == null) {
            communityAvoidNumber = new CommunityAvoidNumber();
        }
        return communityAvoidNumber;
    }

    public native int open(long communityId);

    public native int close(long communityId);

    public native int start(long communityId);

    /**
     * stop, like and play take an index alongside the handle; play also takes a playId.
     */
    public native int stop(long communityId, int index);

    public native int play(long communityId, int index, int playId);

    public native int like(long communityId, int index);

    public native int adventureInfo(long communityId, int index, String taskContent, String userInfo);

    public native int adventureOptions(long communityId, String optionJson);

    public native int showdown(long communityId, String showdown);

}
