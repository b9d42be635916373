package com.dranolio.reading.manager;

import a.a.d.d_2;
import a.a.d.g;
import a.a.e_2;

import android.text.TextUtils;
import android.util.Pair;

import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.FileUtils;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.url.UrlParser;

import java.io.File;
import java.util.List;

public class ItemConfigManager {
    private ItemConfigManager() {
    }

    private static class ItemConfigManagerHolder {
        private static final ItemConfigManager instance = new ItemConfigManager();
    }

    public static ItemConfigManager getInstance() {
        return ItemConfigManagerHolder.instance;
    }

    private File itemsConfigDir;

    {
        itemsConfigDir = new File(ActivityTracker.getAppContext().getFilesDir(), "itemsConfig");
    }

    public void refreshItems() {
        ApiServices.getItemApi().getItems()
                .b(a.a.i.a_2.a())
                .b((a.a.d.e_2<ModeBase<List<ItemModel>>, Object>) ModeBase::getData)
                .b(w -> {
                    return new Pair<>(w, new com.c.a.e_2().a(w));
                })
                .a((g<Pair>) p -> !TextUtils.equals((CharSequence) p.second, loadConfig()))
                .b((d_2<Pair>) p -> FileUtils.a(itemsConfigDir))
                .b((d_2<Pair>) p -> saveConfig((String) p.second))
                .b(p -> (List) p.first)
                .a((a.a.d.e_2) (a.a.d.e_2<Iterable, e_2>) e_2::a)
                .a(itemModels -> {

                }, Throwable::printStackTrace);
    }

    public void saveConfig(String content) {
        FileUtils.b(itemsConfigDir);
        FileUtils.a(new File(itemsConfigDir, "config"), content);
    }

    public String loadConfig() {
        return FileUtils.c(new File(itemsConfigDir, "config"));
    }

    public List<ItemModel> getCachedItems() {
        String content = loadConfig();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        List<ItemModel> itemModels = new com.c.a.e_2().a(content, new com.c.a.c.a_2<List<ItemModel>>() {
        }.b());
        for (ItemModel itemModel : itemModels) {
            itemModel.setShouldShowRed(CommonPrefs.getBooleanPref(UrlParser.getKey(itemModel.getUrl()), true) & (itemModel.getShowRed() == 1));
        }
        return itemModels;
    }

}
