/*
 * Keeps a disk copy of the item list from the config API and rebuilds ItemModel objects from it.
 * refreshItems fetches on the io scheduler and serializes the list with Gson. Only when that JSON
 * differs from the stored file does it wipe the itemsConfig directory and write the new text
 * through saveConfig. getCachedItems later reads the same file back through loadConfig.
 */
package com.dranolio.reading.manager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import android.text.TextUtils;
import android.util.Pair;

import com.dranolio.reading.model.ItemModel;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.FileUtils;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.url.UrlParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
        // Runs when the holder first creates the instance, so ActivityTracker must already hold
        // the application context at the first getInstance call.
        itemsConfigDir = new File(ActivityTracker.getAppContext().getFilesDir(), "itemsConfig");
    }

    public void refreshItems() {
        // The directory is deleted before saveConfig runs, and saveConfig recreates it, so only
        // the new config file remains afterwards.
        ApiServices.getConfigApi().getItems()
                .subscribeOn(Schedulers.io())
                .map(ModeBase::getData)
                .map(items -> {
                    return new Pair<>(items, new Gson().toJson(items));
                })
                .filter(p -> !TextUtils.equals(p.second, loadConfig()))
                .doOnNext(p -> FileUtils.deleteFile(itemsConfigDir))
                .doOnNext(p -> saveConfig(p.second))
                .map(p -> p.first)
                .flatMap(Observable::fromIterable)
                .subscribe(itemModel -> {

                }, Throwable::printStackTrace);
    }

    public void saveConfig(String content) {
        FileUtils.createDir(itemsConfigDir);
        FileUtils.writeFile(new File(itemsConfigDir, "config"), content);
    }

    public String loadConfig() {
        return FileUtils.readFile(new File(itemsConfigDir, "config"));
    }

    public List<ItemModel> getCachedItems() {
        String content = loadConfig();
        if (TextUtils.isEmpty(content)) {
            // Callers get null, not an empty list, when nothing has been saved.
            return null;
        }
        List<ItemModel> itemModels = new Gson().fromJson(content, new TypeToken<List<ItemModel>>() {
        }.getType());
        for (ItemModel itemModel : itemModels) {
            // Red shows only when the server flag is exactly 1 and the preference keyed by the
            // item URL's key is true or unset; showRed 1 with the preference stored false gives
            // false.
            itemModel.setShouldShowRed(CommonPrefs.getBooleanPref(UrlParser.getKey(itemModel.getUrl()), true) & (itemModel.getShowRed() == 1));
        }
        return itemModels;
    }

}
