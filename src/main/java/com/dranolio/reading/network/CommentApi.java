package com.dranolio.reading.network;

import e.c.o;
import e.c.u;

import java.util.Map;

/**
 * Paths have no leading slash, so they resolve under the comment base path ending in '/', which is
 * key 3 in ApiServices.
 */
public interface CommentApi {
    @e.c.f(a = "review/v1/count")
    a.a.e_2<String> getCommentCount(@u Map<String, String> params);

    @e.c.f(a = "review/v2/listwithouthot")
    a.a.e_2<String> getCommentList(@u Map<String, String> params);

    @e.c.e_2
    @o(a = "review/v1/support")
    a.a.e_2<String> sendSupport(@e.c.d_2 Map<String, String> params);

    @e.c.e_2
    @o(a = "review/v1/delete")
    a.a.e_2<String> delComment(@e.c.d_2 Map<String, String> params);

    @e.c.e_2
    @o(a = "review/v1/add")
    a.a.e_2<String> addComment(@e.c.d_2 Map<String, String> params);

    @e.c.e_2
    @o(a = "review/v1/report")
    a.a.e_2<String> sendReport(@e.c.d_2 Map<String, String> params);

}
