/*
 * Shows a fixed list of twelve occupations, each row with an icon and a checkbox, and hands the
 * one picked back to the opening screen. The current value arrives as the "WORK" extra and
 * preselects the matching row. Tapping a row clears every flag, marks that row and records its
 * name. Nothing is returned until the screen is destroyed; a UserEvent.WorkName is posted only if
 * a row was tapped, so leaving without a tap keeps the old value.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.WorkInfo;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.widget.recyclerView.MyLinearLayoutManager;
import com.obnovan.mouse.widget.recyclerView.RecycleViewDivider;
import com.obnovan.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class UserinfoWorkActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = UserinfoWorkActivity.class.getSimpleName();
    RecyclerView workRecyclerView;
    private UserInfoWorkAdapter workAdapter;
    private List<WorkInfo> workList;
    /**
     * Set only by a tap, never by the preselection, so it stays null when the user leaves without
     * choosing.
     */
    private String selectedWork;
    /**
     * Value passed in to mark the first checked row, compared by exact string.
     */
    private String originalWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_userinfo_work);
        setCommenStatusBar();
        initView(savedInstanceState);

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("选择职业");
        setFinish();
        workRecyclerView = (RecyclerView) findViewById(R.id.act_userinfo_work_recyclerView);
        // Must run before setupRecyclerView, which hands workList to the adapter.
        loadWorkList();
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        workRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        workRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 2, R.color.divider));
        workAdapter = new UserInfoWorkAdapter(R.layout.item_userinfo_work, workList);
        workAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clearing every flag first keeps at most one row selected, and the full refresh
                // redraws each checkbox from its flag.
                for (int i = 0; i < workList.size(); i++) {
                    workList.get(i).setSelected(false);
                }
                workList.get(position).setSelected(true);
                workAdapter.notifyDataSetChanged();
                selectedWork = workList.get(position).getWorkName();
            }
        });
        workRecyclerView.setAdapter(workAdapter);
    }


    private void loadWorkList() {
        originalWork = getIntent().getStringExtra("WORK");
        // Row order here fixes the icons in bindWorkItem, which picks them by position.
        workList = new ArrayList<>();
        workList.add(new WorkInfo("计算机/互联网/通讯", false));
        workList.add(new WorkInfo("生产/工艺/制造", false));
        workList.add(new WorkInfo("商业服务/个体经营", false));
        workList.add(new WorkInfo("金融/投资/保险", false));
        workList.add(new WorkInfo("文化/广告/传媒", false));
        workList.add(new WorkInfo("娱乐/艺术/表演", false));
        workList.add(new WorkInfo("医疗/护理/制药", false));
        workList.add(new WorkInfo("法律/法务", false));
        workList.add(new WorkInfo("教育/培训", false));
        workList.add(new WorkInfo("公务员/事业单位", false));
        workList.add(new WorkInfo("学生", false));
        workList.add(new WorkInfo("无", false));
        // Exact equals match. A missing extra (null) or a value not in the list leaves every row
        // unchecked, and the loop stops at the first match.
        for (int i = 0; i < workList.size(); i++) {
            if (workList.get(i).getWorkName().equals(originalWork)) {
                workList.get(i).setSelected(true);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posting from onDestroy lets UserInfoActivity, still registered underneath, update its
        // label as this screen closes. A null or empty selection posts nothing.
        if (!CommonUtils.isEmpty(selectedWork)) {
            EventBusManager.getInstance().post(new UserEvent.WorkName(selectedWork));
        }
    }

    public class UserInfoWorkAdapter extends BaseQuickAdapter<WorkInfo, BaseViewHolder> {

        /**
         * Rows are bound through bindWorkItem from the list given here, which is workList itself,
         * so flag changes show after a refresh.
         */
        public UserInfoWorkAdapter(int layoutResId, List<WorkInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, WorkInfo workInfo) {
            bindWorkItem(holder, workInfo);
        }

        protected void bindWorkItem(BaseViewHolder holder, WorkInfo workInfo) {
            // Name and checkbox are set from the model on every bind, since recycled rows would
            // otherwise keep a previous row's state.
            holder.setText(R.id.item_userinfo_work_tv_work, workInfo.getWorkName());
            ((CheckBox) holder.getView(R.id.item_userinfo_work_checkbox)).setChecked(workInfo.isSelected());
            // Icons are chosen by row position, so this order must stay in step with the entries
            // added in loadWorkList. The last entry, "无", at position 11, has no icon.
            switch (holder.getLayoutPosition()) {
                case 0:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_it));
                    break;
                case 1:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_gong));
                    break;
                case 2:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_shang));
                    break;
                case 3:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_jin));
                    break;
                case 4:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_wen));
                    break;
                case 5:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_yi));
                    break;
                case 6:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_yiliao));
                    break;
                case 7:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_fa));
                    break;
                case 8:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_jiao));
                    break;
                case 9:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_zheng));
                    break;
                case 10:
                    holder.setImageDrawable(R.id.item_userinfo_work_image, ContextCompat.getDrawable(UserinfoWorkActivity.this, R.mipmap.icon_work_xue));
                    break;
                default:
                    // Clears the icon so a recycled row that showed one does not carry it into the
                    // last row.
                    holder.setImageDrawable(R.id.item_userinfo_work_image, null);
                    break;
            }
        }
    }
}
