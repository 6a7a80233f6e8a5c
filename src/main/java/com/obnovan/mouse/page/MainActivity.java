/*
 * Hosts the app's four main tabs (world, topic, friend, me) in one container, creating each
 * fragment lazily on first show and afterwards only hiding and showing it. Tab clicks and state
 * restoration both go through showTab, which hides every fragment, clears the tab selection, shows
 * the chosen one and records its tag in currentTag. That tag is saved under "mCurrentIndex" and
 * read back after recreation. The topic and friend tabs first check the arrownock_bind preference,
 * and when it is false a bind request runs that, on success, saves the IM user and opens the tab
 * recorded in selectedTabIndex. Startup also fetches update info, and two back presses within two
 * seconds end the process.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.common.ImConnectionHelper;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.ArrowNockLogin;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.fragment.FriendMainFragment;
import com.obnovan.mouse.fragment.MeFragment;
import com.obnovan.mouse.fragment.TopicFragment;
import com.obnovan.mouse.fragment.WorldFragment;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.widget.TabBar_Mains;
import com.obnovan.mouse.widget.emoji.FaceConversionUtil;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SafeClickListener;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.UmengStats;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.permission.UpdateChecker;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 首页
 */
public class MainActivity extends BaseActivity {

	/**
	 * Tab buttons bound in initView; their selected state marks the active tab and is reset in
	 * hideAllFragments.
	 */
	private TabBar_Mains worldTab;

	private TabBar_Mains topicTab;

	private TabBar_Mains friendTab;

	private TabBar_Mains meTab;

	private FragmentManager fragmentManager;

	/**
	 * Each reference stays null until its tab is first shown or it is refilled by tag in
	 * restoreState; a null reference makes the matching show method create and add a new fragment.
	 */
	public WorldFragment worldFragment;
	public TopicFragment topicFragment;
	public FriendMainFragment friendFragment;
	public MeFragment meFragment;
	/**
	 * Tag last passed to showTab; it is saved with the instance state so the same tab reopens
	 * after recreation.
	 */
	private String currentTag;
	/**
	 * Profile from the launching intent's "mLoginResult" extra; its fields are sent in the bind
	 * request, so it must be set before a topic or friend click needs binding.
	 */
	private LoginResult loginResult;
	/**
	 * Last clicked tab as 1 world, 2 topic, 3 friend, 4 me; only 2 and 3 are read, to pick the tab
	 * to open after a successful bind.
	 */
	private int selectedTabIndex;

	private final String logTag = "MainActivity";

	/**
	 * Time in milliseconds of the back press that showed the exit toast; starting at 0 makes the
	 * first press always show it.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Set when fragments are refilled from saved state; the next show of an existing fragment
	 * commits a plain show transaction and clears it instead of calling showFragment.
	 */
	boolean fragmentRestored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_main);

		EventBusManager.getInstance().register(this);

		loginResult = (LoginResult) getIntent().getSerializableExtra(
				"mLoginResult");
		initView(savedInstanceState);

		// 检测升级信息
		checkForUpdate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// restoreState reads the tag back from this same key.
		outState.putString("mCurrentIndex", currentTag);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		worldTab = (TabBar_Mains) findViewById(R.id.word_mains);
		topicTab = (TabBar_Mains) findViewById(R.id.topic_mains);
		friendTab = (TabBar_Mains) findViewById(R.id.friend_mains);
		meTab = (TabBar_Mains) findViewById(R.id.me_mains);

		worldTab.setOnClickListener(tabClickListener);
		topicTab.setOnClickListener(tabClickListener);
		friendTab.setOnClickListener(tabClickListener);
		meTab.setOnClickListener(tabClickListener);

		// Must be set before restoreState or showTab, both of which look up or add fragments
		// through it.
		fragmentManager = getBaseFragmentManager();
		// A non-null bundle means recreation; the fragments are looked up by tag rather than
		// created again.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			showTab("WORLD_FRAGMENT");
			// On a fresh start World is the first tab, so currentTag is never null when a tab
			// click compares against it.
			currentTag = "WORLD_FRAGMENT";

		}

		preloadFaceText();
	}

	private void preloadFaceText() {
		// Runs the face text load off the main thread; nothing here waits for it to finish.
		new Thread(new Runnable() {
			public void run() {
				FaceConversionUtil.getInstace().getFileText(getApplication());
			}
		}).start();
	}

	private void restoreState(Bundle savedInstanceState) {
		currentTag = savedInstanceState.getString("mCurrentIndex");
		// Raised before showTab so the first existing fragment shown afterwards uses the direct
		// show transaction.
		fragmentRestored = true;

		// A lookup returns null for a tab that was never opened before recreation; that fragment
		// is created on its first show.
		worldFragment = (WorldFragment) fragmentManager
				.findFragmentByTag("WORLD_FRAGMENT");
		topicFragment = (TopicFragment) fragmentManager
				.findFragmentByTag("TOPIC_FRAGMENT");
		friendFragment = (FriendMainFragment) fragmentManager
				.findFragmentByTag("FRIEND_FRAGMENT");
		meFragment = (MeFragment) fragmentManager
				.findFragmentByTag("ME_FRAGMENT");
		showTab(currentTag);
	}

	private void showTab(String tag) {
		// 隐藏其他fragment
		hideAllFragments();
		// Every fragment is hidden first. World is shown only while its tab is visible, and Friend
		// only while the IM connection is up. Otherwise no fragment is shown, but currentTag
		// still records the tag.
		switch (tag) {
		case "WORLD_FRAGMENT":
			if (worldTab.getVisibility() == View.VISIBLE) {
				showWorldFragment();
			}
			break;
		case "TOPIC_FRAGMENT":
			showTopicFragment();
			break;
		case "FRIEND_FRAGMENT":
			if (ImConnectionHelper.getInstance(MainActivity.this)
					.isConnected()) {
				showFriendFragment();
			}
			break;
		case "ME_FRAGMENT":
			showMeFragment();
			break;
		default:
			break;
		}
		currentTag = tag;
	}

	/**
	 * 显示我的fragment
	 */
	private void showMeFragment() {
		// Example: restoring with currentTag "ME_FRAGMENT" and a found meFragment takes the
		// fragmentRestored branch, commits the show and clears the flag, so later calls go through
		// showFragment.
		if (!meTab.isSelected()) {
			meTab.setSelected(true);
		}

		// 如果我的fragment不存在则创建一个添加并显示
		if (meFragment == null) {
			meFragment = MeFragment.newInstance();
			addFragment(R.id.framelayout_mains, meFragment, "ME_FRAGMENT");
		} else {
			// 存在就显示该fragment
			if (fragmentRestored) {
				getFragmentTransaction().show(meFragment).commit();
				fragmentRestored = false;
			} else {
				showFragment(meFragment);
			}
		}
	}

	/**
	 * 显示世界fragment
	 */
	private void showWorldFragment() {
		if (!worldTab.isSelected()) {
			worldTab.setSelected(true);
		}

		// 如果世界fragment不存在则创建一个添加并显示
		if (worldFragment == null) {
			worldFragment = WorldFragment.newInstance();
			addFragment(R.id.framelayout_mains, worldFragment, "WORLD_FRAGMENT");
		} else {
			// 存在就显示该fragment
			if (fragmentRestored) {
				// Only the first show of an existing fragment after restoration takes this branch,
				// because the flag is cleared here.
				fragmentRestored = false;
				getFragmentTransaction().show(worldFragment).commit();
			} else {
				showFragment(worldFragment);
			}

		}
	}

	private void showTopicFragment() {
		if (!topicTab.isSelected()) {
			topicTab.setSelected(true);
		}

		// 如果话题fragment不存在则创建一个添加并显示
		if (topicFragment == null) {
			topicFragment = TopicFragment.newInstance();
			addFragment(R.id.framelayout_mains, topicFragment, "TOPIC_FRAGMENT");
		} else {
			// 存在就显示该fragment
			if (fragmentRestored) {
				fragmentRestored = false;
				getFragmentTransaction().show(topicFragment).commit();
			} else {
				showFragment(topicFragment);
			}

		}
	}

	private void showFriendFragment() {

		// The friend tab's visibility gates everything, so while it is hidden showTab leaves no
		// fragment shown and no tab selected.
		if (friendTab.getVisibility() == View.VISIBLE) {
			if (!friendTab.isSelected()) {
				friendTab.setSelected(true);
			}

			// 如果好友fragment不存在则创建一个添加并显示
			if (friendFragment == null) {
				friendFragment = FriendMainFragment.newInstance();
				addFragment(R.id.framelayout_mains, friendFragment,
						"FRIEND_FRAGMENT");
			} else {
				// 存在就显示该fragment
				if (fragmentRestored) {
					fragmentRestored = false;
					getFragmentTransaction().show(friendFragment).commit();
				} else {
					showFragment(friendFragment);
				}

			}
		}
	}

	/**
	 * Hides each existing fragment and deselects the tabs; the world tab is deselected only while
	 * visible, the other three always.
	 */
	private void hideAllFragments() {
		if (worldFragment != null) {
			hideFragment(worldFragment);
		}
		if (topicFragment != null) {
			hideFragment(topicFragment);
		}
		if (friendFragment != null) {
			hideFragment(friendFragment);
		}
		if (meFragment != null) {
			hideFragment(meFragment);
		}

		if (worldTab.getVisibility() == View.VISIBLE) {
			worldTab.setSelected(false);
		}
		friendTab.setSelected(false);
		topicTab.setSelected(false);
		meTab.setSelected(false);
	}

	private void bindArrowNockAccount() {
		// The progress indicator is closed in each callback branch: request error, success result
		// and failed result.
		showProgress(true, "");
		// Builds the request URL for the current user handle; the loginResult fields become query
		// parameters, with gender turned into text.
		String realUrl = CommunityUser.getInstance().getRealUrl(
				MouseApplication.userHandle, "https://api.appserver.example/arrownock/login");
		OkHttpUtils.get().url(realUrl).addParams("name", loginResult.getName())
				.addParams("gender", loginResult.getGender() + "")
				.addParams("image", loginResult.getImage())
				.addParams("signature", loginResult.getSignature()).build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						Logger.log(logTag, "绑定箭扣失败");
						// Storing false means the next topic or friend click tries the bind again.
						SharedPrefsUtil.putPreference(MainActivity.this, "arrownock_bind", Boolean.valueOf(false));
						hideProgress();
					}

					@Override
					public void onResponse(String response, int id) {
						handleResponse(response, id);
					}

					public void handleResponse(String response, int id) {

						Logger.log(logTag, "login==" + response);
						ArrowNockLogin arrowNockLogin = CommonUtils.getGson()
								.fromJson(response, ArrowNockLogin.class);
						// A result of 1 means success; the data object supplies the three IM user
						// ids and the nickname comes from loginResult.
						if (arrowNockLogin != null
								&& 1 == arrowNockLogin.getResult()) {
							SharedPrefsUtil.putPreference(MainActivity.this,
									"arrownock_bind", Boolean.valueOf(true));
							User user = new User();
							user.userName = arrowNockLogin.getData()
									.getUser_id();
							user.userId = arrowNockLogin.getData()
									.getArrownock_user_id();
							user.clientId = arrowNockLogin.getData()
									.getArrownock_client_id();
							user.nickname = loginResult.getName();
							// 保存
							IMUserManager.getInstance(MainActivity.this).saveUser(user, "");
							// Reopens the tab whose click started the bind: 2 for topic, 3 for
							// friend; any other value leaves the current tab as it is.
							if (selectedTabIndex == 2) {
								showTab("TOPIC_FRAGMENT");
							} else if (selectedTabIndex == 3) {
								showTab("FRIEND_FRAGMENT");
							}
							hideProgress();
						} else {
							// 绑定失败
							Logger.log(logTag, "绑定箭扣失败");
							SharedPrefsUtil.putPreference(MainActivity.this, "arrownock_bind", Boolean.valueOf(false));
							hideProgress();
						}
					}
				});
	}

	/**
	 * Each case records selectedTabIndex first, then skips showTab and the analytics event when
	 * the clicked tab is already current.
	 */
	private SafeClickListener tabClickListener = new SafeClickListener() {
		@Override
		protected void onSafeClick(View v) {
			switch (v.getId()) {
			case R.id.word_mains:
				selectedTabIndex = 1;
				if (!currentTag.equals("WORLD_FRAGMENT")) {
					showTab("WORLD_FRAGMENT");
					UmengStats.onEvent(getApplicationContext(), "home_world");
				}
				break;
			case R.id.topic_mains:
				selectedTabIndex = 2;
				// A missing preference defaults to true, so a bind is attempted only after a
				// failure has stored false.
				boolean arrowNockLogined = (Boolean) SharedPrefsUtil.getPreference(MainActivity.this,
						"arrownock_bind", true);
				if (!arrowNockLogined) {
					bindArrowNockAccount();
				} else {
					if (!currentTag.equals("TOPIC_FRAGMENT")) {
						showTab("TOPIC_FRAGMENT");
						UmengStats.onEvent(getApplicationContext(),
								"home_topic");
					}
				}
				break;
			case R.id.friend_mains:
				selectedTabIndex = 3;
				boolean arrowNockLogined1 = (Boolean) SharedPrefsUtil.getPreference(MainActivity.this,
						"arrownock_bind", true);
				if (!arrowNockLogined1) {
					bindArrowNockAccount();
				} else {
					if (!currentTag.equals("FRIEND_FRAGMENT")) {
						showTab("FRIEND_FRAGMENT");
						UmengStats.onEvent(getApplicationContext(),
								"home_friend");
					}
				}
				break;
			case R.id.me_mains:
				selectedTabIndex = 4;
				if (!currentTag.equals("ME_FRAGMENT")) {
					showTab("ME_FRAGMENT");
					UmengStats.onEvent(getApplicationContext(), "home_mine");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super, so the default back handling does not run; exitOnBackPress
		// decides between the toast and shutdown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitOnBackPress();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exitOnBackPress() {
		// Example: a press at 10000 shows the toast and stores 10000; a press at 11500 is 1500 ms
		// later, not over 2000, so the app exits; a press at 12500 would show the toast again.
		if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
			ToastUtil.showToast(getApplicationContext(), "再按一次退出小花鼠");
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// 退出
			IMManager.getInstance(this).disconnect(false);
			MouseApplication.getInstance().exit();
			ActivityStack.getInstance().finishAll();
			UmengStats.onKillProcess(this);
			System.exit(0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		haveFragment = true;
	}

	private void checkForUpdate() {
		// Requested once in each onCreate; the response sets the force flag and may open the
		// update prompt.
		OkHttpUtils.get().url("https://app.appserver.example/android/update.json").build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
					}

					@Override
					public void onResponse(String response, int id) {
						handleResponse(response, id);
					}

					public void handleResponse(String response, int id) {
						Logger.log(logTag, "升级信息==" + response);
						// The parsed result is kept in MouseApplication.updateInfo even when no
						// update is offered. Request errors leave it unchanged.
						MouseApplication.updateInfo = CommonUtils.getGson()
								.fromJson(response, VersionBean.class);
						if (MouseApplication.updateInfo != null) {
							// force_update holds when the minimum version is above the installed
							// version code; for example min 12 with installed 10 forces, min 10
							// with installed 10 does not.
							if (MouseApplication.updateInfo.getUpdate()
									.getMin() > CommonUtils
									.getVersionCode(MainActivity.this)) {
								MouseApplication.updateInfo.force_update = true;
							} else {
								MouseApplication.updateInfo.force_update = false;
							}
							// The update check runs only when the current published version is
							// above the installed one; for example cur 15 with installed 14
							// triggers it, cur 14 does not.
							if (MouseApplication.updateInfo.getUpdate()
									.getCur() > CommonUtils
									.getVersionCode(MainActivity.this)) {
								UpdateChecker.checkForUpdate(MainActivity.this,
										false);
							}
						}

					}
				});
	}
}
