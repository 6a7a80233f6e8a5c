/*
 * Shows a recharge screen that loads a list of price and diamond offers and a payment
 * configuration over HTTP, shows the offers in a two-column grid, and lets the user choose WeChat
 * or Alipay. Tapping an offer posts a pre-order request. When the reply has an order number and
 * the configuration has already arrived, a signed TokenParam is built and handed to PayManager
 * with the chosen pay type. The fields money, orderSn, payOrder and payParams are shared state:
 * createOrder and buildTokenParam read them in that order. When the activity gets request 100 with
 * result 99, it checks the order status and refreshes the balance label on success.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.PayOrder;
import com.obnovan.mouse.bean.PayParams;
import com.obnovan.mouse.bean.RechargeList;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import sdk.pay.PayManager;
import sdk.pay.callback.PayCallback;
import sdk.pay.utils.PaySigner;
import sdk.pay.model.TokenParam;

// 充值页面
public class RechargeActivity extends BaseActivity implements View.OnClickListener, PayCallback {
    private final String TAG = "RechargeActivity";

    /**
     * Set to this in setupData and passed as the first argument when each PayManager is created.
     */
    RechargeActivity self;

    /* UI元素 */
    private TextView balanceText;             // 当前余额
    private ImageView promotionImage;        // 促销图片
    private RadioButton wechatRadio;         // 微信支付
    private RadioButton alipayRadio;           // 支付宝
    private RecyclerView recyclerView;          // 数额选择
    private MoneyListAdapter moneyAdapter;

    /* 数据 */
    private long userId;

    private final String payName = "JFT";
    /**
     * Starts as WeChat in initView and is changed only by the two radio listeners; it is passed
     * unchanged to startPay.
     */
    private int payType;       // 支付类型    微信：3, 支付宝：4
    private final int PAY_TYPE_WECHAT = 3;
    private final int PAY_TYPE_ALIPAY = 4;

    /* 钻石数额相关 */
    private List<RechargeList.Sale> saleList;
    /**
     * String form of the tapped offer's price. It is set before createOrder runs and is reused by
     * buildTokenParam both as p3 and inside the signature string.
     */
    private String money;
    private PayOrder payOrder;
    private PayParams payParams;
    /**
     * Copied from the payment configuration when loadPayParams succeeds.
     */
    private int exchangeRate;
    TokenParam tokenParam;
    private String orderTime;
    /**
     * Order number from the pre-order reply; buildTokenParam uses it as p2 and checkOrderStatus
     * sends it as its query parameter.
     */
    private String orderSn;
    private PayManager payHelper;
    private String userIdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recharge);
        /* 初始化页面UI */
        initView(savedInstanceState);
        /* 加载数据 */
        setupData();

        // Read after setupData, but it is only used when an offer is tapped, which happens after
        // onCreate returns. If no id is stored, the 0L default makes it "0".
        userIdText = "" + SharedPrefsUtil.getPreference(this, "user_id", 0L);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        /* 返回控制及Title */
        setFinish();
        setTopBarTitle("充值");

        balanceText = (TextView) findViewById(R.id.act_recharge_tv_balance_left);
        promotionImage = (ImageView) findViewById(R.id.act_recharge_iv_promotion);

        /* 选择支付方式 */
        wechatRadio = (RadioButton) findViewById(R.id.radiobutton_wechat);
        // Checked before the listeners are attached, so no listener fires here; that is why
        // payType is set by hand on the next line.
        wechatRadio.setChecked(true);
        payType = PAY_TYPE_WECHAT;
        alipayRadio = (RadioButton) findViewById(R.id.radiobutton_alipay);
        // Each listener acts only on isChecked == true, because the button that is being unchecked
        // also fires, with false.
        wechatRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payType = PAY_TYPE_WECHAT;
                }
            }
        });
        alipayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payType = PAY_TYPE_ALIPAY;
                }
            }
        });

        // 数额选择
        recyclerView = (RecyclerView) findViewById(R.id.act_recharge_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

    }

    /**
     * 获取充值金额列表
     */
    private void loadRechargeList() {
        // onError is empty, so a failed request leaves the grid with the empty list created in
        // setupData.
        String url = "https://api.vendor.example/recharge/android";
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        RechargeList rechargeList = CommonUtils.getGson().fromJson(response, RechargeList.class);
                        // Gson returns null for an empty body, which this check skips.
                        if (rechargeList != null) {
                            // 设置促销广告
                            ImageLoaderManager.getInstance().displayFromUrl(rechargeList.getPromotion(), promotionImage);
                            // 获取金额列表
                            saleList = rechargeList.getSale();
                            // The field is reassigned to the same list the adapter now shows, so
                            // positions in the item click index into the visible rows.
                            moneyAdapter.setNewData(saleList);
                        }
                    }
                });
    }

    private void setupData() {
        // Only the loadPayParams callbacks hide this indicator; the recharge list request never
        // touches it.
        showProgress(true, "");
        self = this;

        // 当前账户余额
        userId = MouseApplication.userId;
        balanceText.setText("当前余额：" + CommunityUser.getInstance().getDiamondCount(MouseApplication.userHandle) + "钻");

        // 数额选择
        saleList = new ArrayList<RechargeList.Sale>();
        // The adapter must exist before loadRechargeList is called, because that request's
        // callback calls moneyAdapter.setNewData.
        moneyAdapter = new MoneyListAdapter(R.layout.item_recharge_money, saleList);
        moneyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                showProgress(true, "获取订单...");

                // The price is turned into a string by concatenation and kept in the field, so the
                // value signed later is the same one sent to the server.
                money = saleList.get(position).getPrice() + "";

                // The offer's diamond count is sent as the amount parameter.
                createOrder(money, saleList.get(position).getDiamond() + "");
            }
        });
        // 钻石数设置
        recyclerView.setAdapter(moneyAdapter);

        loadRechargeList();
        loadPayParams();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    /**
     * 获取支付参数
     */
    public void loadPayParams() {
        String url = "https://api.vendor.example/payment/config";
        // The configuration URL is passed through CommunityUser.getRealUrl with the user handle
        // before the request is sent.
        url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, url);
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideProgress();
                        ToastUtil.showToast(RechargeActivity.this, "获取支付信息失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // A payParams that is not null is what createOrder checks before it starts
                        // a payment. Until this reply arrives, tapping an offer fetches an order
                        // but does not start a payment.
                        payParams = CommonUtils.getGson().fromJson(response, PayParams.class);
                        if (payParams != null) {
                            exchangeRate = payParams.getExchangeRate();
                            moneyAdapter.notifyDataSetChanged();
                            hideProgress();
                        } else {
                            hideProgress();
                            ToastUtil.showToast(RechargeActivity.this, "获取支付信息失败");
                        }
                    }
                });
    }

    /**
     * 支付订单参数
     */
    private void buildTokenParam() {
        // Needs payParams, payOrder, orderSn and money to be set already. createOrder calls it
        // only after all four are set.
        tokenParam = new TokenParam();
        tokenParam.setName(payName);
        tokenParam.setP1_usercode(payParams.getCompanyCode());                     // 商家代码
        tokenParam.setP2_order(orderSn);                                           // 订单编号
        tokenParam.setP3_money(money);                                             // 支付金额
        tokenParam.setP4_returnurl(payParams.getReturnUrl());                      // 接收支付结果的页面地址
        tokenParam.setP5_notifyurl(payParams.getNotifyUrl());                      // 服务器接收支付结果的后台地址
        // 订单时间
        orderTime = DateUtils.formatCompactTimestamp(payOrder.getTimestamp() + "");
        tokenParam.setP6_ordertime(orderTime);
        // 拼接参数并进行签名
        String signStr = payParams.getCompanyCode() + "&"
                + orderSn + "&"
                + money + "&"
                + payParams.getReturnUrl() + "&"
                + payParams.getNotifyUrl() + "&"
                + orderTime + payParams.getCompanyKey();
        String sign = PaySigner.sign(signStr);
        tokenParam.setP7_sign(sign);
        // 以下参数来自支付配置
        tokenParam.setAppId(payParams.getAppId());
        tokenParam.setAesKey(payParams.getAppKey());
        tokenParam.setAesVector(payParams.getAppVector());
        tokenParam.setP14_customname(payParams.getCompanyName());
        tokenParam.setP18_product(payParams.getVirtualMoney());
    }

    /**
     * 生成订单号
     */
    private void createOrder(String money, String amount) {
        // Posts userIdText, the price as money and the diamond count as amount; the request is
        // tagged with this activity.
        String url = "https://app.vendor.example/pay/api/user/order/payPre";
        OkHttpUtils.post().url(url)
                .tag(this)
                .addParams("userId", userIdText)
                .addParams("money", money)
                .addParams("amount", amount)
                .addParams("fromType", "4")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        hideProgress();
                        showToast("订单号获取失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // On success orderSn is stored, so the later status check asks about this
                        // same order.
                        payOrder = CommonUtils.getGson().fromJson(response, PayOrder.class);
                        if (payOrder != null) {
                            orderSn = payOrder.getOrderSn();

                            // 判断是否加载到数据，再进行支付调起
                            if (payParams != null) {
                                // 支付订单参数
                                buildTokenParam();
                                // 调起支付
                                payHelper = new PayManager(self, RechargeActivity.this, true);
                                payHelper.setParams(tokenParam.getAppId(), tokenParam.getAesKey(), tokenParam.getAesVector(),
                                        tokenParam.getName().toLowerCase(), tokenParam.getP1_usercode());
                                payHelper.startPay(tokenParam, payType);
                            }
                        }
                    }
                });
    }

    /**
     * 检查支付状态
     */
    private void checkOrderStatus() {
        String url = "https://app.vendor.example/pay/api/user/order/checkOrderStatus";
        OkHttpUtils.get()
                .tag(this)
                .url(url)
                .addParams("orderSn", orderSn)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showToast(getString(R.string.pay_failure));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Logger.log(TAG, response);
                        hideProgress();
                        // 1 表示支付成功
                        if (Integer.parseInt(response) == 1) {
                            balanceText.setText("当前余额：" + CommunityUser.getInstance().getDiamondCount(MouseApplication.userHandle) + "钻");
                            showToast(getString(R.string.pay_success));
                        } else {
                            showToast(getString(R.string.pay_failure));
                        }
                    }
                });
    }

    @Override
    public void onPayResult(String result) {
        // Only hides the progress indicator; the paid or unpaid outcome is checked through
        // onActivityResult and checkOrderStatus.
        hideProgress();
    }

    /**
     * Binds each offer as its diamond count with a label and its price with a currency sign.
     */
    public class MoneyListAdapter extends BaseQuickAdapter<RechargeList.Sale, BaseViewHolder> {

        public MoneyListAdapter(int layoutResId, List<RechargeList.Sale> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RechargeList.Sale item) {
            bindItem(helper, item);
        }

        protected void bindItem(BaseViewHolder vh, RechargeList.Sale item) {
            vh.setText(R.id.item_recharge_diamond, item.getDiamond() + " 钻石");
            vh.setText(R.id.item_recharge_money, "¥" + item.getPrice() + "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the pair of request 100 and result 99 starts a status check; every other result is
        // ignored.
        if (100 == requestCode) {
            if (99 == resultCode) {
                checkOrderStatus();
            }
        }
    }

}
