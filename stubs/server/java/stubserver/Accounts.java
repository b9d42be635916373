// Stands in for the account server behind /api/oauth, /api/user/check and /api/user/logout: OAuth codes become users, business tokens are sessions.
package stubserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Accounts {
    /** A user the server made; businessToken is its session while it is logged in. */
    public static class User {
        public final String userId, nickName, icon, businessToken, businessType, deviceId;

        User(String userId, String nickName, String icon, String businessToken, String businessType, String deviceId) {
            this.userId = userId;
            this.nickName = nickName;
            this.icon = icon;
            this.businessToken = businessToken;
            this.businessType = businessType;
            this.deviceId = deviceId;
        }

        /** LoginInfo's JSON fields. */
        Map<String, Object> toLoginInfo() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("icon", icon);
            m.put("userId", userId);
            m.put("nickName", nickName);
            m.put("business_token", businessToken);
            m.put("business_type", businessType);
            return m;
        }

        @Override
        public String toString() {
            return userId + "(" + nickName + ")";
        }
    }

    private final StubServer server;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Set<String> rejectedCodes = new HashSet<>();
    private final Deque<String> nickNames = new ArrayDeque<>();
    private String nickNameTemplate = "reader%d";
    private String businessType = "oauth";
    private boolean rejectAll;

    Accounts(StubServer server) {
        this.server = server;
    }

    /** Names the next users made, in order; after them the template is used. */
    public synchronized void nextNickName(String... names) {
        for (String n : names) {
            nickNames.add(n);
        }
    }

    /** Format with one %d (the user's number), used when no queued nick name is left. */
    public synchronized void setNickNameTemplate(String template) {
        nickNameTemplate = template;
    }

    public synchronized void setBusinessType(String type) {
        businessType = type;
    }

    /** The OAuth code will be refused as if the account server had rejected it. */
    public synchronized void rejectCode(String code) {
        rejectedCodes.add(code);
    }

    /** While set, every code is refused, as an account server does for an app it does not know. */
    public synchronized void rejectAllCodes(boolean reject) {
        rejectAll = reject;
    }

    /** /api/oauth: a fresh code makes a new, logged-in user; an empty, used or rejected code gives null. */
    synchronized User login(String code, String deviceId) {
        if (code == null || code.isEmpty() || rejectAll || rejectedCodes.contains(code) || !usedCodes.add(code)) {
            return null;
        }
        return addUser(null, deviceId);
    }

    /** Makes a user with an open session (nickName null: from the queue or template). */
    public synchronized User addUser(String nickName, String deviceId) {
        int n = users.size() + 1;
        String name = nickName != null ? nickName
                : !nickNames.isEmpty() ? nickNames.poll() : String.format(nickNameTemplate, n);
        String userId = String.valueOf(100000 + n);
        String icon = server.iconUrl("avatar-" + userId, (0x3366CC * n) & 0xFFFFFF);
        User u = new User(userId, name, icon, UUID.randomUUID().toString().replace("-", ""), businessType, deviceId);
        users.add(u);
        sessions.put(u.businessToken, u);
        return u;
    }

    /** The logged-in user the cookies name (business_token, and userId when sent), or null. */
    public synchronized User userFor(Map<String, String> cookies) {
        User u = sessions.get(cookies.get("business_token"));
        String userId = cookies.get("userId");
        return u != null && (userId == null || userId.equals(u.userId)) ? u : null;
    }

    synchronized void logout(User u) {
        if (u != null) {
            sessions.remove(u.businessToken);
        }
    }

    /** Forgets the user's session, so /api/user/check answers 401 for it; false when none was open. */
    public synchronized boolean expireSession(String userId) {
        for (User u : users) {
            if (u.userId.equals(userId)) {
                return sessions.remove(u.businessToken) != null;
            }
        }
        return false;
    }

    public synchronized boolean isLoggedIn(String userId) {
        for (User u : sessions.values()) {
            if (u.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(users);
    }
}
