/*
 * Receives the outcome of one call, through onSuccess or onFailure, each handed the full reply.
 */
package com.dorrevex.social;

import org.json.JSONObject;

/**
 * Answer of a social API call: the server's whole reply ({"meta":{...},"response":{...}}).
 */
public interface IAnSocialCallback {
    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);
}
