/*
 * Shows the list of system messages, or a label in its place when there are none. After the views
 * are looked up, loadBulletins gives BulletinView a new BulletinManager and shows either the list
 * or the label depending on whether getBulletins() is empty. An OK result from any activity
 * started from here runs the same load again.
 */
package com.obnovan.mouse.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.BulletinManager;
import com.obnovan.mouse.im.view.BulletinView;

/**
 * <br>类描述:系统消息列表页
 */
public class BulletinListActivity extends BaseActivity {

  private BulletinView bulletinView;
  private TextView noBulletinLabel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bulletin_list);
    // initView must run before loadBulletins, because loading uses both views that initView looks
    // up.
    initView(savedInstanceState);
    loadBulletins();
  }

  @Override
  public void initView(Bundle savedInstanceState) {
    setFinish();
    setTopBarTitle("系统消息");
    setCommenStatusBar();
    bulletinView = (BulletinView) findViewById(R.id.bulletinView);
    noBulletinLabel = (TextView) findViewById(R.id.noBulletinLabel);
  }

  private void loadBulletins() {
    // A new manager is built on every load rather than kept in a field, and the view is handed
    // that new instance each time.
    BulletinManager bulletinManager = new BulletinManager(this);
    bulletinView.setBulletinManager(bulletinManager);
    if (bulletinManager.getBulletins().isEmpty()) {
      showEmpty();
    } else {
      showList();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The request code is not checked; only RESULT_OK decides whether to reload.
    if (resultCode == RESULT_OK) {
      loadBulletins();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Hides the list and shows the empty label.
   */
  public void showEmpty() {
    bulletinView.setVisibility(View.GONE);
    noBulletinLabel.setVisibility(View.VISIBLE);
  }

  /**
   * Shows the list and hides the empty label.
   */
  public void showList() {
    bulletinView.setVisibility(View.VISIBLE);
    noBulletinLabel.setVisibility(View.GONE);
  }
}
