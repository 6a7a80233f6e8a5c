/*
 * Delivers history messages with a total page count, or an exception.
 */
package com.dorrevex.appo.desk;

import com.dorrevex.exception.ArrownockException;

import java.util.List;

public interface IAnDeskHistoryCallback {
	public void onSuccess(List<AnDeskMessage> conversation, int totalPage);

	public void onError(ArrownockException ex);
}
