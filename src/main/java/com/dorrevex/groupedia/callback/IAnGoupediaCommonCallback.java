/*
 * AnGroupedia.addLike and removeLike hand this to their tasks.
 */
package com.dorrevex.groupedia.callback;

import com.dorrevex.exception.ArrownockException;

/** Outcome of a call with no data in its answer (like, unlike). */
public interface IAnGoupediaCommonCallback {
    void onSuccess();

    void onFailure(ArrownockException e);
}
