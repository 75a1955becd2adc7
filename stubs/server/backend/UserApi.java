// Part of the stand-in for the app's backend server (which cannot be had); see StandInServer.
package backend;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * /v2/app/user/*: registration, logins, sessions, phone binding and passwords. Error codes:
 * 0001 generic, 0002 bad input, 0003 token, 0004 SMS code, 0005 phone or account already taken.
 */
final class UserApi {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern PASSWORD = Pattern.compile("^\\w{6,16}$");
    private static final String BAD_PASSWORD = "密码须为6-16位字母、数字或下划线";
    private static final String NO_TICKET = "注册信息已失效，请重新进入注册页面";
    private static final String TAKEN = "该手机号已注册，请直接登录";

    private final Store s;

    private UserApi(Store s) {
        this.s = s;
    }

    static void register(Map<String, Reply.Handler> routes, Store s) {
        UserApi a = new UserApi(s);
        String p = "/v2/app/user/";
        routes.put(p + "toRegister", a::toRegister);
        routes.put(p + "registerSmsSend", a::registerSmsSend);
        routes.put(p + "register", a::register);
        routes.put(p + "login", a::login);
        routes.put(p + "loginSmsSend", a::loginSmsSend);
        routes.put(p + "smsLoginValid", a::smsLoginValid);
        routes.put(p + "quickLogin", a::quickLogin);
        routes.put(p + "checkToken", s.authed(a::checkToken));
        routes.put(p + "logout", s.authed(a::logout));
        routes.put(p + "quickBind", s.authed(a::quickBind));
        routes.put(p + "validPhone", s.authed(a::validPhone));
        routes.put(p + "bindPhoneSmeSend", s.authed(a::bindPhoneSmsSend)); // "Sme" (sic): the client's path
        routes.put(p + "bindPhone", s.authed(a::bindPhone));
        routes.put(p + "findPwdSmsSend", a::findPwdSmsSend);
        routes.put(p + "findPwd", a::findPwd);
        routes.put(p + "setPwd", s.authed(a::setPwd));
    }

    private static Reply badPhone() {
        return Reply.fail("0002", "请输入正确的手机号");
    }

    /** A new session for the user; the reply carries the user pojo with the token. */
    private Reply loggedIn(Store.User u, String note) {
        String token = s.randomHex(16);
        s.sessions.put(token, u.userId);
        Reply r = Reply.ok(note);
        r.pojo.putAll(s.userPojo(u, token));
        return r;
    }

    /** Starts a registration: a ticket "r" bound to the device. */
    private Reply toRegister(Req r) {
        Store.Ticket t = new Store.Ticket();
        t.key = s.randomHex(12);
        t.deviceNo = r.str("deviceNo");
        t.created = System.currentTimeMillis();
        s.tickets.put(t.key, t);
        return Reply.ok("成功").put("r", t.key);
    }

    /** Keeps the phone and the (plain text) password on the ticket and sends the code. */
    private Reply registerSmsSend(Req r) {
        Store.Ticket t = s.ticket(r.str("key"));
        String phone = r.str("phone");
        if (t == null) return Reply.fail(NO_TICKET);
        if (!PHONE.matcher(phone).matches()) return badPhone();
        if (s.byPhone(phone) != null) return Reply.fail("0005", TAKEN);
        if (!PASSWORD.matcher(r.str("password")).matches()) return Reply.fail("0002", BAD_PASSWORD);
        t.phone = phone;
        t.userId = s.newId("u");
        t.pwdHash = Store.hash(t.userId, r.str("password"));
        s.sendSms("register", phone);
        return Reply.ok("验证码已发送").put("r", t.key);
    }

    /** Completes the registration with the code; phone and password come from the ticket. */
    private Reply register(Req r) {
        Store.Ticket t = s.ticket(r.str("key"));
        if (t == null) return Reply.fail(NO_TICKET);
        if (!t.deviceNo.isEmpty() && !r.str("deviceNo").isEmpty() && !t.deviceNo.equals(r.str("deviceNo"))) {
            return Reply.fail(NO_TICKET);
        }
        if (t.phone == null) return Reply.fail("0002", "请先获取验证码");
        String err = s.checkSms("register", t.phone, r.str("vcode"));
        if (err != null) return Reply.fail("0004", err);
        if (s.byPhone(t.phone) != null) return Reply.fail("0005", TAKEN);
        s.tickets.remove(t.key);
        Store.User u = s.newUser(t.userId, t.phone, null, "1");
        u.pwdHash = t.pwdHash;
        return loggedIn(u, "注册成功");
    }

    /** Password login; the password arrives AES-encoded. */
    private Reply login(Req r) {
        Store.User u = s.byPhone(r.str("phone"));
        String password = Store.aesDecode(r.str("password"));
        if (u == null) return Reply.fail("该手机号尚未注册");
        if (password == null) return Reply.fail("0002", "密码格式错误");
        if (u.pwdHash == null) return Reply.fail("该账号尚未设置密码，请使用验证码登录");
        if (!u.pwdHash.equals(Store.hash(u.userId, password))) return Reply.fail("密码错误");
        return loggedIn(u, "登录成功");
    }

    private Reply loginSmsSend(Req r) {
        if (!PHONE.matcher(r.str("phone")).matches()) return badPhone();
        s.sendSms("login", r.str("phone"));
        return Reply.ok("验证码已发送");
    }

    /** SMS quick login: an unknown phone gets a new account without a password. */
    private Reply smsLoginValid(Req r) {
        String phone = r.str("phone");
        String err = s.checkSms("login", phone, r.str("vcode"));
        if (err != null) return Reply.fail("0004", err);
        Store.User u = s.byPhone(phone);
        return loggedIn(u != null ? u : s.newUser(null, phone, null, "2"), "登录成功");
    }

    private Store.User byOpenId(String third, String openId) {
        for (Store.User u : s.users.values()) {
            if (openId.equals(third.equals("qq") ? u.qqOpenId : u.wxOpenId)) {
                return u;
            }
        }
        return null;
    }

    private static boolean validThird(Req r) {
        return !r.str("openId").isEmpty() && r.str("thirdType").matches("qq|weixin");
    }

    private static void bindOpenId(Store.User u, String third, String openId) {
        if (third.equals("qq")) {
            u.qqOpenId = openId;
        } else {
            u.wxOpenId = openId;
        }
    }

    /** QQ / WeChat login: finds or creates the user by (thirdType, openId). */
    private Reply quickLogin(Req r) {
        if (!validThird(r)) return Reply.fail("0002", "第三方登录参数错误");
        String third = r.str("thirdType");
        Store.User u = byOpenId(third, r.str("openId"));
        if (u == null) {
            u = s.newUser(null, null, r.str("nickName"), third.equals("qq") ? "4" : "3");
            u.face = r.str("face");
            bindOpenId(u, third, r.str("openId"));
        }
        return loggedIn(u, "登录成功");
    }

    private Reply checkToken(Req r, Store.User u) {
        Reply reply = Reply.ok("成功");
        reply.pojo.putAll(s.userPojo(u, r.str("token")));
        return reply;
    }

    private Reply logout(Req r, Store.User u) {
        s.sessions.remove(r.str("token"));
        return Reply.ok("已退出登录");
    }

    private Reply quickBind(Req r, Store.User u) {
        if (!validThird(r)) return Reply.fail("0002", "绑定参数错误");
        String third = r.str("thirdType");
        String label = third.equals("qq") ? "QQ" : "微信";
        Store.User other = byOpenId(third, r.str("openId"));
        if (other != null && other != u) return Reply.fail("0005", "该" + label + "已绑定其他账号");
        bindOpenId(u, third, r.str("openId"));
        return Reply.ok(label + "绑定成功").put(third, "已授权");
    }

    /** Proves the currently bound phone before changing it. */
    private Reply validPhone(Req r, Store.User u) {
        if (u.phone == null) return Reply.fail("当前账号未绑定手机号");
        if (!u.phone.equals(r.str("phone"))) return Reply.fail("手机号与当前绑定的手机号不一致");
        return Reply.ok("验证通过");
    }

    private Reply bindPhoneSmsSend(Req r, Store.User u) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) return badPhone();
        if (phone.equals(u.phone)) return Reply.fail("该手机号已是当前绑定的手机号");
        if (s.byPhone(phone) != null) return Reply.fail("0005", "该手机号已被其他账号绑定");
        s.sendSms("bind", phone);
        return Reply.ok("验证码已发送");
    }

    private Reply bindPhone(Req r, Store.User u) {
        String phone = r.str("phone");
        String err = s.checkSms("bind", phone, r.str("vcode"));
        if (err != null) return Reply.fail("0004", err);
        Store.User other = s.byPhone(phone);
        if (other != null && other != u) return Reply.fail("0005", "该手机号已被其他账号绑定");
        u.phone = phone;
        return Reply.ok("手机号绑定成功").put("phone", Store.mask(phone));
    }

    private Reply findPwdSmsSend(Req r) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) return badPhone();
        if (s.byPhone(phone) == null) return Reply.fail("该手机号尚未注册");
        s.sendSms("findPwd", phone);
        return Reply.ok("验证码已发送");
    }

    /** Forgot password, step 2: the code plus the new (AES) password. */
    private Reply findPwd(Req r) {
        Store.User u = s.byPhone(r.str("phone"));
        String password = Store.aesDecode(r.str("newPwd"));
        if (u == null) return Reply.fail("该手机号尚未注册");
        if (password == null || !PASSWORD.matcher(password).matches()) return Reply.fail("0002", BAD_PASSWORD);
        String err = s.checkSms("findPwd", u.phone, r.str("vcode"));
        if (err != null) return Reply.fail("0004", err);
        u.pwdHash = Store.hash(u.userId, password);
        return Reply.ok("已成功设置新的密码");
    }

    /** Sets a first password, or changes it: an existing password must come as oldPwd. */
    private Reply setPwd(Req r, Store.User u) {
        String password = Store.aesDecode(r.str("newPwd"));
        if (password == null || !PASSWORD.matcher(password).matches()) return Reply.fail("0002", BAD_PASSWORD);
        boolean modify = u.pwdHash != null || "2".equals(r.str("type"));
        if (modify) {
            String old = Store.aesDecode(r.str("oldPwd"));
            if (old == null) return Reply.fail("0002", "请输入原密码");
            if (u.pwdHash == null || !u.pwdHash.equals(Store.hash(u.userId, old))) return Reply.fail("原密码错误");
        }
        u.pwdHash = Store.hash(u.userId, password);
        return Reply.ok(modify ? "密码修改成功" : "密码设置成功").put("pwdIden", "0");
    }
}
