/*
 * Builds a bottom popup of actions for one room user, operateUser, showing that user's name, ID,
 * rule title, nobility icon and head. The actions shown depend on both users' rule values, on
 * isSelf, on isshangmai and on whether operateUser is on mic. Every clickable item shares one
 * SafeClickListener, so the caller tells the actions apart by view id. The window sits over a
 * translucent dark background, and a touch released above the content block dismisses it.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.utils.SafeClickListener;

public class RoomUserMenuPop extends PopupWindow {

	private Context mContext;
	private View view;
	private TextView tvName;
	private TextView tvId;
	private TextView tvRule;
	private ImageViewRoomUserHead imageViewRoomUserHead;
	private ImageView ivNobility;

	public RoomUserMenuPop(final Context mContext,
						   View parent,
						   RoomUsers.Users currentUser,
						   RoomUsers.Users operateUser,
						   boolean isSelf, int isshangmai, SafeClickListener safeClickListener) {
		view = LayoutInflater.from(mContext).inflate(R.layout.pop_room_user_menu, null);
		// The listeners are attached before any visibility changes. Items hidden later keep their
		// listener but cannot be tapped while GONE.
		view.findViewById(R.id.pop_room_user_rl_user).setOnClickListener(safeClickListener);
		// 点击私聊
		view.findViewById(R.id.pop_room_user_tv_chat).setOnClickListener(safeClickListener);
		// 点击礼物
		view.findViewById(R.id.pop_room_user_tv_gift).setOnClickListener(safeClickListener);
		// 点击禁言
		view.findViewById(R.id.pop_room_user_tv_shutup).setOnClickListener(safeClickListener);
		view.findViewById(R.id.pop_room_user_tv_set_manager).setOnClickListener(safeClickListener);
		view.findViewById(R.id.pop_room_user_tv_guest).setOnClickListener(safeClickListener);

		view.findViewById(R.id.pop_room_user_tv_mic1).setOnClickListener(safeClickListener);
		view.findViewById(R.id.pop_room_user_tv_mic2).setOnClickListener(safeClickListener);
		view.findViewById(R.id.pop_room_user_tv_mic3).setOnClickListener(safeClickListener);

		view.findViewById(R.id.pop_room_user_tv_shangmai_self).setOnClickListener(safeClickListener);

		tvName = (TextView) view.findViewById(R.id.pop_room_user_tv_name);
		tvName.setText(operateUser.getName());
		tvId = (TextView) view.findViewById(R.id.pop_room_user_tv_id);
		tvId.setText("ID:" + operateUser.getUser());
		tvRule = (TextView) view.findViewById(R.id.pop_room_user_tv_rule);
		tvRule.setText(NobilityUtils.getNobilityTitle(operateUser.getRule()));
		ivNobility = (ImageView) view.findViewById(R.id.pop_room_user_iv_nobility);
		NobilityUtils.setNobilityIcon(ivNobility, operateUser.getNobility());
		imageViewRoomUserHead = (ImageViewRoomUserHead) view.findViewById(R.id.pop_room_user_ImageViewRoomUserHead_head);
		imageViewRoomUserHead.setData(40, 40, operateUser.getFace(), -1, -1, operateUser.getRule(), operateUser.getMicIndex(), operateUser.getNobility());


		// The branch order matters here. A current user whose rule is not one of the six listed
		// values always lands in the first branch, even when isSelf is true. Only the later
		// branches look at isSelf and operateUser, and only the last two compare the rules
		// numerically.
		if (currentUser.getRule() != 50
				&& currentUser.getRule() != 95
				&& currentUser.getRule() != 100
				&& currentUser.getRule() != 120
				&& currentUser.getRule() != 254
				&& currentUser.getRule() != 255) { // 当前用户不属于特殊权限角色
			// Only a user opening their own menu, with isshangmai equal to 1, sees the self mic
			// entry, and its text is replaced before it is shown.
			if (isSelf && isshangmai == 1) {
				TextView shangmaiView = (TextView) view.findViewById(R.id.pop_room_user_tv_shangmai_self);
				shangmaiView.setText("排麦");
				shangmaiView.setVisibility(View.VISIBLE);
			}
			view.findViewById(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line1).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line2).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
		} else if (isSelf) { // 自己
			view.findViewById(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line2).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_tv_shutup).setVisibility(View.GONE);
			if (operateUser.isOnMic()) { // 自己在麦上
				// For example, a current rule of 50 against an operateUser rule of 100 takes this
				// path. Whether the entry shows then depends on isshangmai, and when it is hidden
				// its divider line_mic is hidden too.
				if (currentUser.getRule() < operateUser.getRule()) { // 当前用户权限小于被操作用户
					TextView shangmaiView = (TextView) view.findViewById(R.id.pop_room_user_tv_shangmai_self);
					if (isshangmai == 1) {
						shangmaiView.setText("排麦");
						shangmaiView.setVisibility(View.VISIBLE);
					} else {
						shangmaiView.setVisibility(View.GONE);
						view.findViewById(R.id.pop_room_user_line_mic).setVisibility(View.GONE);
					}
				} else
					view.findViewById(R.id.pop_room_user_tv_shangmai_self).setVisibility(View.VISIBLE);

				view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
				view.findViewById(R.id.pop_room_user_line1).setVisibility(View.GONE);
			}
		} else if (operateUser.getRule() != 50
				&& operateUser.getRule() != 95
				&& operateUser.getRule() != 100
				&& operateUser.getRule() != 120
				&& operateUser.getRule() != 254
				&& operateUser.getRule() != 255) { // 被操作用户不属于特殊权限角色
			view.findViewById(R.id.pop_room_user_ll_middle).setVisibility(View.VISIBLE);
			view.findViewById(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
			if (operateUser.isOnMic()) { // 在麦上
				view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
				view.findViewById(R.id.pop_room_user_line2).setVisibility(View.GONE);
			} else { // 不在麦上
				view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
			}
		} else if (currentUser.getRule() >= operateUser.getRule()) { // 当前用户大于等于被操作用户
			view.findViewById(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line2).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_tv_shutup).setVisibility(View.VISIBLE);
			if (operateUser.isOnMic()) { // 在麦上
				view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
				view.findViewById(R.id.pop_room_user_line1).setVisibility(View.GONE);
			} else { // 不在麦上
				view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.VISIBLE);
			}
		} else {
			view.findViewById(R.id.pop_room_user_ll_middle).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line1).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line2).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_ll_bottom).setVisibility(View.GONE);
			view.findViewById(R.id.pop_room_user_line_mic).setVisibility(View.GONE);
		}


		// 点击其他地方消失
		setOutsideTouchable(true);
		// Returning true makes the root consume every touch that reaches it. Only a release above
		// pop_layout's top edge dismisses the popup. For example, with the top edge at 300, a
		// release at y 120 closes it and a release at y 450 does not.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
		setContentView(view);
		// 设置弹出窗体的高
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		// Translucent black, with alpha 0xB0 out of 0xFF, behind the sheet.
		setBackgroundDrawable(new ColorDrawable(0xB0000000));
		// 弹出动画
		setAnimationStyle(R.style.dialogAnim);

		// Showing comes last so the content, size, focus, background and animation are already
		// set. Constructing the object displays it immediately.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
