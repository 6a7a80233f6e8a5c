// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityUser (library "community"): sign-in, profile, balances and signed URLs.
package com.obnovan.host.engine;

import com.obnovan.host.engine.EngineWorld.Account;
import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.mouse.capi.CallBack.UserEventCallBack;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.bean.UserInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.USER;
import static com.obnovan.host.engine.EngineWorld.accounts;
import static com.obnovan.host.engine.EngineWorld.emit;
import static com.obnovan.host.engine.EngineWorld.handle;
import static com.obnovan.host.engine.EngineWorld.json;
import static com.obnovan.host.engine.EngineWorld.obj;
import static com.obnovan.host.engine.EngineWorld.signedIn;

/**
 * Status codes: 0 accepted, -1 unknown handle, -2 bad argument, -3 not signed in. Login results
 * arrive as events 4 (data "" or {"error"}), then 41 and 5 on success.
 */
@Implements(CommunityUser.class)
public class ShadowCommunityUser {

    @Implementation
    protected int alloc() {
        synchronized (LOCK) {
            return (int) EngineWorld.alloc(USER);
        }
    }

    @Implementation
    protected int free(long userId) {
        synchronized (LOCK) {
            return EngineWorld.handles.remove(userId) != null ? 0 : -1;
        }
    }

    @Implementation
    protected int setEventCallback(long userId, UserEventCallBack userEventCallBack) {
        synchronized (LOCK) {
            Handle h = handle(userId, USER);
            if (h == null) {
                return -1;
            }
            h.callback = userEventCallBack;
            return 0;
        }
    }

    /** Sends a 6-digit code to an 11-digit phone; EngineWorld.lastCode(phone) reads it. */
    @Implementation
    protected int verifyCode(long userId, String phone) {
        synchronized (LOCK) {
            if (handle(userId, USER) == null) {
                return -1;
            }
            if (phone == null || !phone.matches("\\d{11}")) {
                return -2;
            }
            EngineWorld.codes.put(phone, EngineWorld.newCode());
            return 0;
        }
    }

    /** password is the account's password or the last code sent; a right code for a new phone registers it. */
    @Implementation
    protected int loginByPhone(long userId, String account, String password) {
        synchronized (LOCK) {
            Handle h = handle(userId, USER);
            if (h == null) {
                return -1;
            }
            if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
                return -2;
            }
            Account a = EngineWorld.accountByPhone(account);
            String code = EngineWorld.codes.get(account);
            boolean codeOk = password.equals(code);
            if (a == null && !codeOk) {
                fail(h, code == null ? "该手机号未注册，请使用验证码登录" : "验证码错误");
            } else if (a != null && !codeOk && !password.equals(a.password)) {
                fail(h, "密码或验证码错误");
            } else {
                if (codeOk) {
                    EngineWorld.codes.remove(account);
                }
                if (a == null) {
                    a = register("用户" + account.substring(account.length() - 4));
                    a.phone = account;
                }
                succeed(h, a);
            }
            return 0;
        }
    }

    /** type: the third-party kind (e.g. 1 WeChat); account: its open id; token: its access token. */
    @Implementation
    protected int loginByThirdParty(long userId, int type, String account, String token) {
        synchronized (LOCK) {
            Handle h = handle(userId, USER);
            if (h == null) {
                return -1;
            }
            if (account == null || account.isEmpty() || token == null || token.isEmpty()) {
                fail(h, "第三方授权失败");
                return 0;
            }
            String key = type + ":" + account;
            Account a = null;
            for (Account x : accounts.values()) {
                if (key.equals(x.thirdParty)) {
                    a = x;
                }
            }
            if (a == null) {
                a = register(null);
                a.thirdParty = key;
            }
            succeed(h, a);
            return 0;
        }
    }

    @Implementation
    protected int loginByToken(long userId, long loginId, String loginToken) {
        synchronized (LOCK) {
            Handle h = handle(userId, USER);
            if (h == null) {
                return -1;
            }
            if (EngineWorld.checkToken(loginId, loginToken)) {
                succeed(h, accounts.get(loginId));
            } else {
                fail(h, "登录信息已失效，请重新登录");
            }
            return 0;
        }
    }

    /** Event 5 with the info of user userMeixi (0 = the signed-in user). */
    @Implementation
    protected int requestUserInfo(long userId, long userMeixi) {
        synchronized (LOCK) {
            if (handle(userId, USER) == null) {
                return -1;
            }
            Account me = signedIn(userId);
            if (me == null) {
                return -3;
            }
            Account a = userMeixi == 0 ? me : accounts.get(userMeixi);
            if (a == null) {
                return -2;
            }
            emit(userId, 5, EngineWorld.userInfoJson(a));
            return 0;
        }
    }

    /** Fills the caller's UserInfo with the signed-in user's profile. */
    @Implementation
    protected int getUserInfo(long userId, UserInfo userInfo) {
        synchronized (LOCK) {
            if (handle(userId, USER) == null) {
                return -1;
            }
            Account a = signedIn(userId);
            if (a == null) {
                return -3;
            }
            if (userInfo == null) {
                return -2;
            }
            EngineWorld.put(userInfo, "id", a.id);
            EngineWorld.put(userInfo, "name", a.nickname);
            EngineWorld.put(userInfo, "image", a.headImg);
            EngineWorld.put(userInfo, "gender", a.gender);
            EngineWorld.put(userInfo, "birthday", a.birthday);
            EngineWorld.put(userInfo, "home", a.home);
            EngineWorld.put(userInfo, "location", a.location);
            EngineWorld.put(userInfo, "interest", a.interest);
            EngineWorld.put(userInfo, "work", a.work);
            EngineWorld.put(userInfo, "signature", a.signature);
            return 0;
        }
    }

    /** Stores the profile; event 6 carries the stored profile with result 1, or result 0 and the error. */
    @Implementation
    protected int updateUserInfo(long userId, UserInfo userInfo) {
        synchronized (LOCK) {
            if (handle(userId, USER) == null) {
                return -1;
            }
            Account a = signedIn(userId);
            if (a == null) {
                return -3;
            }
            if (userInfo == null) {
                return -2;
            }
            String name = EngineWorld.str(userInfo, "name").trim();
            String error = name.isEmpty() ? "昵称不能为空" : name.length() > 20 ? "昵称不能超过20个字" : "";
            if (error.isEmpty()) {
                a.nickname = name;
                String image = EngineWorld.str(userInfo, "image");
                if (!image.isEmpty()) {
                    a.headImg = image;
                }
                Object gender = EngineWorld.get(userInfo, "gender");
                if (gender instanceof Number) {
                    a.gender = ((Number) gender).intValue();
                }
                a.birthday = EngineWorld.str(userInfo, "birthday");
                a.home = EngineWorld.str(userInfo, "home");
                a.location = EngineWorld.str(userInfo, "location");
                a.interest = EngineWorld.str(userInfo, "interest");
                a.work = EngineWorld.str(userInfo, "work");
                a.signature = EngineWorld.str(userInfo, "signature");
            }
            emit(userId, 6, json(obj("id", a.id, "name", a.nickname, "image", a.headImg, "gender", a.gender,
                    "birthday", a.birthday, "home", a.home, "location", a.location, "interest", a.interest,
                    "work", a.work, "signature", a.signature, "result", error.isEmpty() ? 1 : 0, "error", error)));
            return 0;
        }
    }

    @Implementation
    protected int getCoinCount(long userId) {
        synchronized (LOCK) {
            Account a = signedIn(userId);
            return a == null ? 0 : (int) a.coin;
        }
    }

    @Implementation
    protected int getDiamondCount(long userId) {
        synchronized (LOCK) {
            Account a = signedIn(userId);
            return a == null ? 0 : (int) a.diamond;
        }
    }

    /** Reloads the user's balances: event 12 with {diamond,voucher,coupon,coin}. */
    @Implementation
    protected int refreshUserEquip(long userId) {
        synchronized (LOCK) {
            if (handle(userId, USER) == null) {
                return -1;
            }
            Account a = signedIn(userId);
            if (a == null) {
                return -3;
            }
            emit(userId, 12, EngineWorld.moneyJson(a));
            return 0;
        }
    }

    /** uri with user_id and token of the handle's signed-in user; unchanged when signed out. */
    @Implementation
    protected String getRealUrl(long userId, String uri) {
        synchronized (LOCK) {
            Account a = signedIn(userId);
            if (a == null || uri == null) {
                return uri;
            }
            return uri + (uri.contains("?") ? "&" : "?") + "user_id=" + a.id + "&token=" + a.token;
        }
    }

    private static Account register(String nickname) {
        Account a = new Account();
        a.id = EngineWorld.nextUserId++;
        a.token = EngineWorld.newToken();
        a.nickname = nickname != null ? nickname : "新用户" + a.id;
        a.headImg = EngineWorld.IMG + "head_default.png";
        accounts.put(a.id, a);
        return a;
    }

    private static void succeed(Handle h, Account a) {
        h.user = a.id;
        emit(h.id, 4, "");
        emit(h.id, 41, json(obj("loginId", a.id, "loginToken", a.token)));
        emit(h.id, 5, EngineWorld.userInfoJson(a));
    }

    private static void fail(Handle h, String reason) {
        emit(h.id, 4, json(obj("error", reason)));
    }
}
