/*
 * Lists the BulletinManager's system messages in an inline adapter: setBulletinManager supplies
 * the list, each row shows title, content and relative time, and tapping a row asks the manager to
 * mark it read and redraws it. setBulletinManager has to run before rows are tapped, since the
 * click handler calls the manager.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.controller.BulletinManager;
import com.obnovan.mouse.im.model.Bulletin;
import com.obnovan.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The system messages, newest first; unread ones in bold until tapped.
 */
public class BulletinView extends ListView {

    private BulletinManager bulletinManager;
    /**
     * Replaced wholesale by setBulletinManager with the manager's own list, not a copy; the
     * adapter reads this field on every call, so the swap takes effect after notifyDataSetChanged.
     */
    private List<Bulletin> bulletins = new ArrayList<Bulletin>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return bulletins.size();
        }

        @Override
        public Object getItem(int position) {
            return bulletins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every field, including the typeface, is set on each bind;
            // otherwise a recycled row could stay bold from an earlier unread item.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_bulletin, parent, false);
            Bulletin bulletin = bulletins.get(position);
            TextView title = (TextView) row.findViewById(R.id.bulletin_title);
            title.setText(bulletin.title);
            title.setTypeface(null, bulletin.isRead ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.findViewById(R.id.bulletin_content)).setText(bulletin.content);
            ((TextView) row.findViewById(R.id.bulletin_time)).setText(DateUtils.formatRelativeTime(bulletin.timestamp / 1000));
            return row;
        }
    };

    public BulletinView(Context context) {
        this(context, null);
    }

    public BulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redrawing after markAsRead turns the tapped row's title from bold to normal.
                bulletinManager.markAsRead(bulletins.get(position));
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setBulletinManager(BulletinManager bulletinManager) {
        this.bulletinManager = bulletinManager;
        bulletins = bulletinManager.getBulletins();
        adapter.notifyDataSetChanged();
    }
}
