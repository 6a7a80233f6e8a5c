/*
 * Lists the pending friend requests fetched through IMUserManager and sends each accept or reject
 * back through it. A generation counter ties a reload's result to the newest call. refresh(true)
 * raises it and keeps its list only if nothing raised it since, and every successful answer raises
 * it too. As a result, a list fetched before an answer cannot bring back the request that answer
 * removed. rejectAll answers a snapshot of the held requests and reloads once every answer has
 * returned, whether it failed or not.
 */
package com.obnovan.mouse.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.social.IAnSocialCallback;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.IMUserManager.FriendRequest;
import com.obnovan.mouse.imageloader.ImageLoaderManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend requests waiting for the signed-in user, each with 接受 and 拒绝.
 */
public class FriendRequestListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Replaced whole by a reload and trimmed in place by successful answers; getView and getCount
     * read it directly.
     */
    private List<FriendRequest> requests = new ArrayList<FriendRequest>();
    /** Bumped by each reload and each answer: only the latest reload's list is shown. */
    private int generation;

    public FriendRequestListAdapter(Context context) {
        this.context = context;
    }

    /** Reloads the requests from the server, or (false) only redraws the ones held. */
    public void refresh(boolean fromServer) {
        if (!fromServer) {
            notifyDataSetChanged();
            return;
        }
        // For example, with generation at 3 this call asks as 4. If an answer succeeds before the
        // list arrives, generation becomes 5, and the arriving list is dropped.
        final int asked = ++generation;
        IMUserManager.getInstance(context).getFriendRequests(new IMUserManager.FriendRequestCallback() {
            @Override
            public void onRequestsLoaded(List<FriendRequest> loaded) {
                // A list asked for before a later reload or answer may be out of date.
                if (asked == generation) {
                    requests = loaded;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String reason) {
                // A failed reload only shows a toast; the list already held stays on screen.
                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Rejects every request held; reloads once all are answered. */
    public void rejectAll() {
        // The loop works on a copy, because each successful answer removes entries from requests.
        final List<FriendRequest> all = new ArrayList<FriendRequest>(requests);
        if (all.isEmpty()) {
            return;
        }
        // A one-element array, so the anonymous Runnables can count down. With three requests, the
        // reload runs after the third callback, whichever order the callbacks arrive in.
        final int[] left = {all.size()};
        for (FriendRequest request : all) {
            answer(request, false, new Runnable() {
                @Override
                public void run() {
                    // Failures count as well. Otherwise one failed reject would leave the count
                    // above zero and the reload would never run.
                    if (--left[0] == 0) {
                        refresh(true);
                    }
                }
            });
        }
    }

    /** then (may be null) runs once the server answered. */
    private void answer(final FriendRequest request, boolean accept, final Runnable then) {
        IMUserManager.getInstance(context).answerFriendRequest(request, accept, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Any reload still in flight is now stale and will be ignored when it lands.
                generation++;
                // Walks backwards so remove(i) shifts nothing that is still to be checked. Every
                // held entry with the same requestId goes.
                for (int i = requests.size() - 1; i >= 0; i--) {
                    if (requests.get(i).requestId.equals(request.requestId)) {
                        requests.remove(i);
                    }
                }
                notifyDataSetChanged();
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                JSONObject meta = response.optJSONObject("meta");
                // The server's meta.message is shown when present, otherwise an empty toast.
                Toast.makeText(context, meta == null ? "" : meta.optString("message"), Toast.LENGTH_SHORT).show();
                // then runs on failure too, so rejectAll's countdown still reaches zero.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Every field and listener is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_friend_request, parent, false);
        final FriendRequest request = requests.get(position);
        ImageLoaderManager.getInstance().displayWithPlaceholder(request.from.userPhotoUrl, R.mipmap.xiaohuashu_head,
                (ImageView) row.findViewById(R.id.friend_request_icon));
        ((TextView) row.findViewById(R.id.friend_request_name)).setText(request.from.nickname);
        // The listeners are replaced on every bind, because a recycled row would otherwise answer
        // the request it showed before.
        row.findViewById(R.id.friend_request_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single answer passes no follow-up. On success the row disappears through the
                // local removal, without a reload.
                answer(request, true, null);
            }
        });
        row.findViewById(R.id.friend_request_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(request, false, null);
            }
        });
        return row;
    }
}
