/*
 * Returns the Group list on success, or the exception otherwise.
 */
package com.dorrevex.appo.desk;

import com.dorrevex.exception.ArrownockException;

import java.util.List;

public interface IAnDeskGetGroupsCallback {
	public void onSuccess(List<Group> groups);
	public void onFailure(ArrownockException e);
}
