/*
 * Bean for one order's fields plus its encryption settings; toQuery turns the order fields into
 * the form-encoded text that PayClient encrypts and sends. name, appId, aesKey and aesVector are
 * not part of that text. Among the order fields, only user code, order, money and sign have
 * getters, the four that startPay requires.
 */
package sdk.pay.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 一笔支付的订单参数 (p1-p18) 及其加密参数 (appId / aesKey / aesVector)
 */
public class TokenParam {
    private String name;
    private String p1_usercode;
    private String p2_order;
    private String p3_money;
    private String p4_returnurl;
    private String p5_notifyurl;
    private String p6_ordertime;
    /**
     * Required by startPay together with p1 to p3; carried as given, never computed here.
     */
    private String p7_sign;
    private String p14_customname;
    private String p18_product;
    private String appId;
    private String aesKey;
    private String aesVector;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setP1_usercode(String p1_usercode) {
        this.p1_usercode = p1_usercode;
    }

    public String getP1_usercode() {
        return p1_usercode;
    }

    public void setP2_order(String p2_order) {
        this.p2_order = p2_order;
    }

    public String getP2_order() {
        return p2_order;
    }

    public void setP3_money(String p3_money) {
        this.p3_money = p3_money;
    }

    public String getP3_money() {
        return p3_money;
    }

    public void setP4_returnurl(String p4_returnurl) {
        this.p4_returnurl = p4_returnurl;
    }

    public void setP5_notifyurl(String p5_notifyurl) {
        this.p5_notifyurl = p5_notifyurl;
    }

    public void setP6_ordertime(String p6_ordertime) {
        this.p6_ordertime = p6_ordertime;
    }

    public void setP7_sign(String p7_sign) {
        this.p7_sign = p7_sign;
    }

    public String getP7_sign() {
        return p7_sign;
    }

    public void setP14_customname(String p14_customname) {
        this.p14_customname = p14_customname;
    }

    public void setP18_product(String p18_product) {
        this.p18_product = p18_product;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesVector(String aesVector) {
        this.aesVector = aesVector;
    }

    public String getAesVector() {
        return aesVector;
    }

    /** 网关要的明文参数串 p1..p18 (值做 URL 编码), 加密后提交 */
    public String toQuery() {
        // Fixed order and names; a null value still yields its key with an empty value, so all
        // nine keys always appear.
        String[][] pairs = {{"p1_usercode", p1_usercode}, {"p2_order", p2_order}, {"p3_money", p3_money},
                {"p4_returnurl", p4_returnurl}, {"p5_notifyurl", p5_notifyurl}, {"p6_ordertime", p6_ordertime},
                {"p7_sign", p7_sign}, {"p14_customname", p14_customname}, {"p18_product", p18_product}};
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] pair : pairs) {
                // The first pair gets no '&'. Example: user code u1, order 42 and all else null
                // give
                // "p1_usercode=u1&p2_order=42&p3_money=&p4_returnurl=&p5_notifyurl=&p6_ordertime=&p7_sign=&p14_customname=&p18_product=".
                sb.append(sb.length() == 0 ? "" : "&").append(pair[0]).append('=')
                        .append(pair[1] == null ? "" : URLEncoder.encode(pair[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run; rethrowing
            // unchecked keeps toQuery free of a throws clause.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
