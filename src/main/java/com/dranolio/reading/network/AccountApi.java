package com.dranolio.reading.network;

import com.dranolio.reading.model.LoginInfo;
import com.dranolio.reading.model.ModeBase;

public interface AccountApi {
    /**
     * A leading slash makes these resolve from the host root, ignoring any path in the base URL.
     */
    @e.c.f(a = "/api/oauth")
    a.a.e_2<ModeBase<LoginInfo>> getLoginInfo(@e.c.t(a = "code") String code, @e.c.t(a = "deviceId") String deviceId);

    @e.c.f(a = "/api/user/check")
    a.a.e_2<String> checkStatus();

    @e.c.f(a = "/api/user/logout")
    a.a.e_2<ModeBase<String>> logout();
}
