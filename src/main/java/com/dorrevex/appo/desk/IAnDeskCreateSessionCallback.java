/*
 * Reports the new group, session and account ids, or the exception.
 */
package com.dorrevex.appo.desk;

import com.dorrevex.exception.ArrownockException;

public interface IAnDeskCreateSessionCallback {
	public void onSuccess(String groupId, String sessionId, String accountId);
    public void onFailure(ArrownockException e);
}
