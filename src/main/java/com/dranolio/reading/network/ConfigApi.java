package com.dranolio.reading.network;

import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.model.TabsModel;
import com.dranolio.reading.model.UpdateModel;

import java.util.List;

/**
 * Reached through ApiServices.getItemApi with key 0.
 */
public interface ConfigApi {
    /**
     * test=true is part of the path, so every tab request sends it.
     */
    @e.c.f(a = "api/v1/tab/bottom/?test=true")
    a.a.e_2<ModeBase<TabsModel>> getTabs();

    @e.c.f(a = "api/v1/management/my/center")
    a.a.e_2<ModeBase<List<ItemModel>>> getItems();

    @e.c.f(a = "api/v1/management/ota/pkg/latest/get/version")
    a.a.e_2<ModeBase<UpdateModel>> updateApk(@e.c.t(a = "id") int id);
}
