/*
 * Shows the user's rooms in four three-column grids, filled from four server lists: owned, member,
 * guest and favorite. onCreate finds the views, then initData gives each grid an adapter that
 * shares its field list, and loadAll sends four independent GET requests whose JSON replies
 * replace each section's list. The top-bar text button flips one editMode flag that every row
 * reads when bound: it shows a delete icon and stops taps from opening rooms. A confirmed delete
 * sends a removal request and drops the row locally. Requests tagged with the activity are
 * cancelled in onDestroy.
 */
package com.obnovan.mouse.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.MyRoom;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.webview.WebViewActivity;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Serves as the click listener for both the create image and the top-bar edit button; onClick
 * tells them apart by view id.
 */
public class MyFamilyActivity extends BaseActivity implements View.OnClickListener {

	private TextView editButton;

	private ImageView createButton;

	private RecyclerView createList;

	private RecyclerView subjectionList;

	private RecyclerView guestList;

	private RecyclerView interestedList;

	private MyAdapter createAdapter;

	private MyAdapter subjectionAdapter;

	private MyAdapter guestAdapter;

	private MyAdapter interestedAdapter;

	private List<MyRoom.Data> createRooms;

	private List<MyRoom.Data> subjectionRooms;

	private List<MyRoom.Data> guestRooms;

	private List<MyRoom.Data> interestedRooms;

	private TextView subjectionCount;

	private TextView guestCount;

	private TextView interestedCount;

	/**
	 * A single LayoutParams instance, sized once in initView and applied to every row image in all
	 * four grids.
	 */
	private RelativeLayout.LayoutParams itemLayoutParams;

	/**
	 * When true, every row bound afterwards shows its delete icon and openRoom ignores taps; only
	 * onClick toggles it.
	 */
	private boolean editMode;

	/**
	 * Read from shared preferences in initData, defaulting to 0. Only the create-room URL uses it;
	 * the list and remove requests use MouseApplication.userHandle instead.
	 */
	private long userHandle;

	/**
	 * Sent as the user_id parameter of the owned and member list requests; it is 0 when no
	 * preference was stored.
	 */
	private long userId;

	private NoNetWorkView noNetworkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_my_family);
		setCommenStatusBar();
		// initView must run before initData, because initData attaches adapters to the
		// RecyclerViews that initView looks up.
		initView(savedInstanceState);
		initData();
		// Connectivity is checked only once here. With no network nothing is loaded, and the edit
		// button stays hidden until a refresh succeeds.
		if (CommonUtils.isNetworkConnected(this)) {
			loadAll();
		} else {
			editButton.setVisibility(View.GONE);
			showNoNetworkView(noNetworkView, new NoNetWorkView.EmptyCallback() {
				@Override
				public void refresh() {
					// A refresh tap while still offline does nothing, so the empty view stays up.
					if (CommonUtils.isNetworkConnected(MyFamilyActivity.this)) {
						hideEmptyView(noNetworkView);
						loadAll();
						editButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void initView(Bundle savedInstanceState) {

		setTopBarTitle("我的家族");
		setFinish();

		subjectionCount = (TextView) findViewById(R.id.act_myfamily_tv_number_subjection);
		guestCount = (TextView) findViewById(R.id.act_myfamily_tv_number_guest);
		interestedCount = (TextView) findViewById(R.id.act_myfamily_tv_number_interested);

		noNetworkView = (NoNetWorkView) findViewById(R.id.act_myfamily_emptyView);

		// The edit toggle is the top-bar right text view; onClick matches the same id to flip edit
		// mode.
		editButton = (TextView) findViewById(R.id.common_control_right_tv);
		editButton.setText("编辑");
		editButton.setOnClickListener(this);
		editButton.setVisibility(View.VISIBLE);

		createButton = (ImageView) findViewById(R.id.act_myfamily_iv_create);
		createButton.setOnClickListener(this);

		createList = (RecyclerView) findViewById(R.id.act_myfamily_rcl_create);
		createList.setLayoutManager(new GridLayoutManager(this, 3));

		subjectionList = (RecyclerView) findViewById(R.id.act_myfamily_rcl_subjection);
		subjectionList.setLayoutManager(new GridLayoutManager(this, 3));

		guestList = (RecyclerView) findViewById(R.id.act_myfamily_rcl_guest);
		guestList.setLayoutManager(new GridLayoutManager(this, 3));

		interestedList = (RecyclerView) findViewById(R.id.act_myfamily_rcl_interested);
		interestedList.setLayoutManager(new GridLayoutManager(this, 3));

		// For a 1080 px wide screen, each item is 1080 / 3 = 360 wide and 360 * 98 / 180 = 196
		// high, in integer math evaluated left to right.
		int screenW = CommonUtils.getScreenWidth(this);

		// three items per row, each image with a 180:98 aspect ratio
		itemLayoutParams = new RelativeLayout.LayoutParams(screenW / 3, (screenW / 3 * 98 / 180));
	}

	/**
	 * Raw-typed adapter used by all four grids. Each instance binds MyRoom.Data rows with the same
	 * item layout and reads the activity's editMode and itemLayoutParams.
	 */
	public class MyAdapter extends BaseQuickAdapter {

		public MyAdapter(int layoutResId, List data) {
			super(layoutResId, data);
		}

		@Override
		protected void convert(BaseViewHolder helper, Object item) {
			// The cast means every list handed to these adapters must hold MyRoom.Data items.
			bindRoom(helper, (MyRoom.Data) item);
		}

		protected void bindRoom(BaseViewHolder vh, MyRoom.Data roomData) {
			ImageView image = (ImageView) vh.getView(R.id.item_myfamily_iv_room);
			image.setLayoutParams(itemLayoutParams);
			ImageLoaderManager.getInstance().displayRounded(MyFamilyActivity.this, roomData.getRoom_image(), R.mipmap.xiaohuashu, 8, image);
			vh.setText(R.id.item_myfamily_tv_name, roomData.getRoom_name());
			ImageView deleteButton = (ImageView) vh.getView(R.id.item_myfamily_iv_delete);
			// The delete icon follows editMode at bind time, so a mode change appears only after
			// the adapter rebinds; onClick triggers that through setNewData.
			if (editMode) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
			// Registers the delete icon for child clicks. Only the member, guest and favorite
			// adapters set a child listener in this class.
			vh.addOnClickListener(R.id.item_myfamily_iv_delete);
		}
	}

	/**
	 * Opens RoomActivity with the room id as an int extra named roomId; in edit mode the tap is
	 * ignored, so deleting is the only row action then.
	 */
	private void openRoom(int roomId) {
		if (!editMode) {
			Intent intent = new Intent(this, RoomActivity.class);
			intent.putExtra("roomId", roomId);
			startActivity(intent);
		}
	}

	private void initData() {

		// The casts need these preferences stored as Long; a missing key yields the 0L default.
		userHandle = (Long) SharedPrefsUtil.getPreference(this, "user_handle", 0L);
		userId = (Long) SharedPrefsUtil.getPreference(this, "user_id", 0L);
		editMode = false;

		// Each field list is passed to its adapter, so field and adapter share one list until a
		// load replaces both.
		createRooms = new ArrayList<>();
		subjectionRooms = new ArrayList<>();
		guestRooms = new ArrayList<>();
		interestedRooms = new ArrayList<>();

		createAdapter = new MyAdapter(R.layout.item_myfamily, createRooms);
		subjectionAdapter = new MyAdapter(R.layout.item_myfamily, subjectionRooms);
		guestAdapter = new MyAdapter(R.layout.item_myfamily, guestRooms);
		interestedAdapter = new MyAdapter(R.layout.item_myfamily, interestedRooms);

		createList.setAdapter(createAdapter);
		subjectionList.setAdapter(subjectionAdapter);
		guestList.setAdapter(guestAdapter);
		interestedList.setAdapter(interestedAdapter);

		createAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// Room ids arrive as strings and are parsed for the int extra, e.g. "42" becomes
				// 42.
				openRoom(Integer.parseInt(createRooms.get(position).getRoom_id()));
			}
		});

		subjectionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				openRoom(Integer.parseInt(subjectionRooms.get(position).getRoom_id()));
			}
		});

		guestAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				openRoom(Integer.parseInt(guestRooms.get(position).getRoom_id()));
			}
		});

		interestedAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				openRoom(Integer.parseInt(interestedRooms.get(position).getRoom_id()));
			}
		});

		// Removal flow for member rooms. The dialog shows the room id, only the positive button
		// sends a request, and the negative button just dismisses.
		subjectionAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
				CommonUtils.showAlertDialog(MyFamilyActivity.this, "确认删除", "确认删除和家族(" + subjectionRooms.get(position).getRoom_id() + ")的关系?", "确认",
					"取消", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The room id goes as the room query parameter on the member
								// removal endpoint.
								String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/member/remove");
								// Here this is the dialog click listener, not the activity, so the
								// request is tagged with that object and onDestroy's
								// cancelTag(this) does not match it.
								OkHttpUtils.get().url(url).tag(this).addParams("room", subjectionRooms.get(position).getRoom_id()).build()
									.execute(new StringCallback() {
										@Override
										public void onError(Call call, Exception e, int id) {

										}

										@Override
										public void onResponse(String response, int id) {
											Logger.debug("MyFamilyActivity", response);
										}
									});
								// The row is dropped locally at once, without waiting for the
								// reply, which is only logged. position is the index captured when
								// the icon was tapped.
								subjectionRooms.remove(position);
								// The count label follows the list size, and when it reaches 0 the
								// whole grid is hidden.
								subjectionCount.setText(subjectionRooms.size() + "");
								subjectionAdapter.setNewData(subjectionRooms);
								if (subjectionRooms.size() == 0) {
									subjectionList.setVisibility(View.GONE);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
							default:
								break;
							}
						}
					}, null, false);
			}
		});
		// Same flow as member removal, against the guest endpoint; the signed URL is also logged.
		guestAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
				CommonUtils.showAlertDialog(MyFamilyActivity.this, "确认删除", "确认删除和家族(" + guestRooms.get(position).getRoom_id() + ")的关系?", "确认", "取消",
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/guest/remove");
								Logger.debug("MyFamilyActivity", url);
								OkHttpUtils.get().url(url).tag(this).addParams("room", guestRooms.get(position).getRoom_id()).build()
									.execute(new StringCallback() {
										@Override
										public void onError(Call call, Exception e, int id) {

										}

										@Override
										public void onResponse(String response, int id) {
											Logger.debug("MyFamilyActivity", response);
										}
									});
								guestRooms.remove(position);
								guestCount.setText(guestRooms.size() + "");
								guestAdapter.setNewData(guestRooms);
								if (guestRooms.size() == 0) {
									guestList.setVisibility(View.GONE);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
							default:
								break;
							}
						}
					}, null, false);
			}
		});
		// Same flow again, against the favorite endpoint.
		interestedAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
				CommonUtils.showAlertDialog(MyFamilyActivity.this, "确认删除", "确认删除和家族(" + interestedRooms.get(position).getRoom_id() + ")的关系?", "确认",
					"取消", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/favorite/remove");
								OkHttpUtils.get().url(url).tag(this).addParams("room", interestedRooms.get(position).getRoom_id()).build()
									.execute(new StringCallback() {
										@Override
										public void onError(Call call, Exception e, int id) {

										}

										@Override
										public void onResponse(String response, int id) {
											Logger.debug("MyFamilyActivity", response);
										}
									});
								interestedRooms.remove(position);
								interestedCount.setText(interestedRooms.size() + "");
								interestedAdapter.setNewData(interestedRooms);
								if (interestedRooms.size() == 0) {
									interestedList.setVisibility(View.GONE);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
							default:
								break;
							}
						}
					}, null, false);

			}
		});
	}

	/**
	 * Four independent async requests. Replies may arrive in any order, and each handler touches
	 * only its own section.
	 */
	private void loadAll() {

		loadOwned();
		loadMembers();
		loadGuests();
		loadFavorites();
	}

	private void loadFavorites() {
		String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/favorite/list");
		// onError is empty, so a failed request leaves the section as it was before.
		OkHttpUtils.get().url(url).tag(this).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				handleResponse(response, id);
			}

			private void handleResponse(String response, int id) {
				Logger.debug("MyFamilyActivity", response);
				// Only result 1 changes the UI; any other result leaves the section untouched. The
				// field takes the server list, and setNewData then shares it with the adapter, so
				// later removals edit that list directly.
				MyRoom myRoom = CommonUtils.getGson().fromJson(response, MyRoom.class);
				if (myRoom.getResult() == 1) {
					interestedRooms = myRoom.getData();
					// An empty or missing list hides the grid without calling setNewData. The
					// adapter still holds its initial empty list.
					if (interestedRooms == null || interestedRooms.size() == 0) {
						interestedList.setVisibility(View.GONE);
					} else {
						// The count label is set only when rows exist; on an empty reply it keeps
						// whatever text the layout gave it.
						interestedCount.setText(interestedRooms.size() + "");
						interestedAdapter.setNewData(interestedRooms);
					}
				}
			}
		});
	}

	private void loadGuests() {
		String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/guest/list");
		OkHttpUtils.get().url(url).tag(this).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				handleResponse(response, id);
			}

			private void handleResponse(String response, int id) {
				Logger.debug("MyFamilyActivity", response);
				MyRoom myRoom = CommonUtils.getGson().fromJson(response, MyRoom.class);
				if (myRoom.getResult() == 1) {
					// The field is replaced even when the reply has no data, so it may become null
					// here.
					guestRooms = myRoom.getData();
					if (guestRooms == null || guestRooms.size() == 0) {
						guestList.setVisibility(View.GONE);
					} else {
						guestCount.setText(guestRooms.size() + "");
						guestAdapter.setNewData(guestRooms);
					}
				}
			}
		});
	}

	private void loadMembers() {
		String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/member/list");
		// Unlike the guest and favorite lists, the member and owned lists also send user_id.
		OkHttpUtils.get().url(url).tag(this).addParams("user_id", "" + userId).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				handleResponse(response, id);
			}

			private void handleResponse(String response, int id) {
				Logger.debug("MyFamilyActivity", response);
				MyRoom myRoom = CommonUtils.getGson().fromJson(response, MyRoom.class);
				if (myRoom.getResult() == 1) {
					subjectionRooms = myRoom.getData();
					if (subjectionRooms == null || subjectionRooms.size() == 0) {
						subjectionList.setVisibility(View.GONE);
					} else {
						subjectionCount.setText(subjectionRooms.size() + "");
						subjectionAdapter.setNewData(subjectionRooms);
					}
				}
			}
		});
	}

	private void loadOwned() {
		String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.family-app.example/user/owner/list");
		OkHttpUtils.get().url(url).tag(this).addParams("user_id", "" + userId).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {

			}

			@Override
			public void onResponse(String response, int id) {
				handleResponse(response, id);
			}

			private void handleResponse(String response, int id) {
				Logger.debug("MyFamilyActivity", "我的家族==" + response);
				MyRoom myRoom = CommonUtils.getGson().fromJson(response, MyRoom.class);
				if (myRoom.getResult() == 1) {
					// Owned rooms have no count label. The create button is only ever made visible
					// here, so its starting visibility comes from the layout.
					createRooms = myRoom.getData();
					// When there are no owned rooms, the create button is shown in place of the
					// grid.
					if (createRooms != null && createRooms.size() > 0) {
						// Owned rows have no child-click listener, so their delete icon, shown in
						// edit mode only after a rebind, triggers no removal here.
						createAdapter.setNewData(createRooms);
					} else {
						createList.setVisibility(View.GONE);
						createButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Handles the two views this activity registered: the create image and the top-bar toggle.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_myfamily_iv_create:
			// Opens the create-room web page signed with the preference-based userHandle; the last
			// argument is the page title.
			WebViewActivity.start(this, CommunityUser.getInstance().getRealUrl(userHandle, "https://app.family-app.example/room/create"), null, "创建家族");
			break;
		case R.id.common_control_right_tv:
			// Rebinds the three deletable grids so their rows pick up the new mode. RecyclerView
			// binds on a later layout pass, after editMode has flipped below. The owned grid is
			// not rebound here.
			guestAdapter.setNewData(guestRooms);
			interestedAdapter.setNewData(interestedRooms);
			subjectionAdapter.setNewData(subjectionRooms);
			// The label names the action the next tap performs: completing when entering edit
			// mode, editing when leaving it.
			if (editMode) {
				editButton.setText("编辑");
			} else {
				editButton.setText("完成");
			}
			editMode = !editMode;
			break;
		default:
			break;
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Cancels requests still in flight that were tagged with the activity, which are the four
		// list loads.
		OkHttpUtils.getInstance().cancelTag(this);
	}
}
