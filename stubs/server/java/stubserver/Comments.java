// Stands in for the comment server under https://hot.browser.example/api/comment/ (review/v1/count, v2/listwithouthot, v1/support, v1/delete, v1/add, v1/report).
package stubserver;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Comments {
    public static class Comment {
        public final String reviewId, docId, userId, userName, icon, documents, title, url;
        public final long createTime;
        public final Set<String> supporters = new HashSet<>();
        public boolean deleted;

        Comment(String reviewId, String docId, Accounts.User user, String documents, String title, String url) {
            this.reviewId = reviewId;
            this.docId = docId;
            this.userId = user.userId;
            this.userName = user.nickName;
            this.icon = user.icon;
            this.documents = documents;
            this.title = title;
            this.url = url;
            this.createTime = System.currentTimeMillis();
        }

        Map<String, Object> toJson(Accounts.User viewer) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("reviewId", reviewId);
            m.put("docId", docId);
            m.put("userId", userId);
            m.put("userName", userName);
            m.put("icon", icon);
            m.put("documents", documents);
            m.put("createTime", createTime);
            m.put("supportCount", supporters.size());
            m.put("supported", viewer != null && supporters.contains(viewer.userId));
            m.put("mine", viewer != null && viewer.userId.equals(userId));
            return m;
        }
    }

    public static class Report {
        public final String reviewId, docId, userId;
        public final List<String> reasons;

        Report(String reviewId, String docId, String userId, List<String> reasons) {
            this.reviewId = reviewId;
            this.docId = docId;
            this.userId = userId;
            this.reasons = reasons;
        }
    }

    private final List<Comment> comments = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private int nextId = 1;

    /** Adds a comment as the app's review/v1/add would; returns it. */
    public synchronized Comment add(String docId, Accounts.User user, String documents, String title, String url) {
        Comment c = new Comment("rv" + nextId++, docId, user, documents, title, url);
        comments.add(c);
        return c;
    }

    /** Comments of a document, newest first; withDeleted also lists the deleted ones. */
    public synchronized List<Comment> list(String docId, boolean withDeleted) {
        List<Comment> out = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (c.docId.equals(docId) && (withDeleted || !c.deleted)) {
                out.add(c);
            }
        }
        return out;
    }

    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    private Comment find(String reviewId) {
        for (Comment c : comments) {
            if (c.reviewId.equals(reviewId) && !c.deleted) {
                return c;
            }
        }
        return null;
    }

    /**
     * Answers one request (path below /api/comment/, query and form fields merged, the cookie's user);
     * null means HTTP 401 (add, support and delete need a logged-in user).
     */
    synchronized Object handle(String path, Map<String, String> p, Accounts.User user) {
        String docId = p.containsKey("docId") ? p.get("docId") : p.get("docid");
        switch (path) {
            case "review/v1/count":
                if (empty(docId)) {
                    return answer(1, "docId is required", null);
                }
                return answer(0, "ok", list(docId, false).size());
            case "review/v2/listwithouthot": {
                if (empty(docId)) {
                    return answer(1, "docId is required", null);
                }
                List<Comment> all = list(docId, false);
                int offset = Math.max(0, number(p.get("offset"), 0));
                int limit = Math.max(0, number(p.get("limit"), 10));
                List<Map<String, Object>> recent = new ArrayList<>();
                for (int i = offset; i < all.size() && i < offset + limit; i++) {
                    recent.add(all.get(i).toJson(user));
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("count", all.size());
                data.put("offset", offset);
                data.put("recent", recent);
                data.put("hasMore", offset + recent.size() < all.size());
                return answer(0, "ok", data);
            }
            case "review/v1/add": {
                if (user == null) {
                    return null;
                }
                String documents = p.get("documents");
                if (empty(docId) || empty(documents)) {
                    return answer(1, "docId and documents are required", null);
                }
                return answer(0, "ok", add(docId, user, documents, p.get("title"), p.get("url")).reviewId);
            }
            case "review/v1/support": {
                if (user == null) {
                    return null;
                }
                Comment c = find(p.get("reviewId"));
                if (c == null) {
                    return answer(1, "no such comment", null);
                }
                if (!c.supporters.add(user.userId)) {
                    return answer(2, "already supported", c.supporters.size());
                }
                return answer(0, "ok", c.supporters.size());
            }
            case "review/v1/delete": {
                if (user == null) {
                    return null;
                }
                Comment c = find(p.get("reviewId"));
                if (c == null) {
                    return answer(1, "no such comment", null);
                }
                if (!c.userId.equals(user.userId)) {
                    return answer(3, "not the author", null);
                }
                c.deleted = true;
                Map<String, Object> m = answer(0, "ok", c.reviewId);
                // the app asks for the new count with the docid of this answer
                m.put("docid", c.docId);
                return m;
            }
            case "review/v1/report": {
                Comment c = find(p.get("reviewId"));
                if (c == null) {
                    return answer(1, "no such comment", null);
                }
                List<String> reasons;
                try {
                    reasons = StubServer.GSON.fromJson(p.get("reasons"), new TypeToken<List<String>>() {
                    }.getType());
                } catch (RuntimeException e) {
                    reasons = Collections.singletonList(p.get("reasons"));
                }
                reports.add(new Report(c.reviewId, c.docId, user == null ? null : user.userId,
                        reasons == null ? new ArrayList<String>() : reasons));
                return answer(0, "ok", reports.size());
            }
            default:
                return answer(404, "unknown comment path " + path, null);
        }
    }

    private static Map<String, Object> answer(int status, String desc, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("desc", desc);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
