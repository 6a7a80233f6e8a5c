/*
 * Lets a manager change one member's rule, with the member passed in the "memeber" extra.
 * loadRules builds three fixed choices and preselects the member's current rule, and a tap leaves
 * exactly the tapped row selected. Confirming sends memberManager through CommunityRoom with the
 * chosen rule. The reply arrives as RoomEvent.RoomMember: an empty reason shows a success toast
 * and closes the page, while any other reason is shown and the page stays open.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.RoomMemberRule;
import com.obnovan.mouse.bean.RoomMembers;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 成员权限设置页面
 */

public class RoomMemberRuleActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RoomMemberRuleActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private RoomMemeberRuleAdapter adapter;
    private List<RoomMemberRule> rules;
    private RoomMembers.Member member;
    private TextView confirmView;
    private long roomHandle;
    private int originalRule;
    /**
     * Starts equal to originalRule, so confirming without a tap sends the member's current rule
     * again.
     */
    private int selectedRule;

    /***
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_member_rule);
        setCommenStatusBar();
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("权限设置");
        setFinish();
        confirmView = (TextView) findViewById(R.id.common_control_right_tv);
        confirmView.setText("确定");
        confirmView.setOnClickListener(this);
        confirmView.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.act_room_member_rule_recyclerView);
        // loadRules must run before setupRecycler, which hands the rules list to the adapter.
        loadRules();
        setupRecycler();
    }

    /***
     * recyclerView 初始化
     */
    private void setupRecycler() {
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecycleViewDivider(this,
            LinearLayoutManager.HORIZONTAL, 2, R.color.divider));
        adapter = new RoomMemeberRuleAdapter(R.layout.item_userinfo_work, rules);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // Clears every flag, marks the tapped row and redraws the whole list, so the
                // checkboxes act as a single choice. For example, tapping row 1 after row 0 leaves
                // only the 50 entry selected.
                for (int j = 0; j < rules.size(); j++) {
                    rules.get(j).setSelected(false);
                }
                rules.get(i).setSelected(true);
                adapter.notifyDataSetChanged();
                selectedRule = rules.get(i).getRule();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /***
     * 加载权限类型
     */
    private void loadRules() {
        roomHandle = (long) SharedPrefsUtil.getPreference(this, "room_handle", 0L);
        // The key is spelled "memeber" and must match the putExtra in RoomMemeberManagerActivity.
        // The member must be present, since getRule is called on it at once.
        member = (RoomMembers.Member) this.getIntent().getSerializableExtra("memeber");
        originalRule = member.getRule();
        selectedRule = originalRule;
        rules = new ArrayList<>();
        // Each choice pairs a rule value with its label; the value is what gets sent on confirm.
        rules.add(new RoomMemberRule(95, "副族长", false));
        rules.add(new RoomMemberRule(50, "管理员", false));
        rules.add(new RoomMemberRule(40, "普通用户", false));
        // If the member's rule is none of 95, 50 or 40, no row starts checked, but selectedRule
        // still holds the original value.
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getRule() == originalRule) {
                rules.get(i).setSelected(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_control_right_tv:
                // The member's level is passed unchanged and only the rule comes from this page. A
                // request is sent even when selectedRule equals originalRule.
                CommunityRoom.getInstance().memberManager(roomHandle, member.getUser(),
                    member.getLevel(), selectedRule);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRoomMember(RoomEvent.RoomMember member) {
        // Success here means an empty reason. RoomMemeberManagerActivity, if still registered,
        // gets the same event and reloads its list when the result is not 0.
        if (CommonUtils.isEmpty(member.member.getReason())) {
            ToastUtil.showLongToast(this, "设置成功");
            this.finish();
        } else {
            ToastUtil.showLongToast(this, member.member.getReason());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
    }

    /***
     * recycler view adapter
     */
    public class RoomMemeberRuleAdapter extends BaseQuickAdapter<RoomMemberRule, BaseViewHolder> {

        public RoomMemeberRuleAdapter(int layoutResId, List<RoomMemberRule> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RoomMemberRule item) {
            // The checkbox only mirrors isSelected; taps go through the adapter's item click
            // listener.
            helper.setText(R.id.item_userinfo_work_tv_work, item.getRuleName());
            CheckBox checkBox = helper.getView(R.id.item_userinfo_work_checkbox);
            checkBox.setChecked(item.isSelected());
        }
    }

}
