/*
 * Builds the tab bar from a server tab config cached on disk, falling back to bundled defaults.
 * refreshTabs fetches the list; only when its Gson JSON differs from the stored file does it wipe
 * tabsConfig, save the new JSON and download every default and selected icon into that directory.
 * getCurrentTabList reads the file back, decodes each icon, keeps one active tab per index and
 * appends a fixed "我的" tab. An empty file, or no active tab, gives the three built-in tabs. Icons
 * are stored under the name UrlParser.getKey gives their URL, which both writer and reader use.
 */
package com.dranolio.reading.manager;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bumptech.glide.Glide;
import com.dranolio.reading.R;
import com.dranolio.reading.model.ModeBase;
import com.dranolio.reading.model.TabsModel;
import com.dranolio.reading.network.ApiServices;
import com.dranolio.reading.prefs.CommonPrefs;
import com.dranolio.reading.utils.FeedUrls;
import com.dranolio.reading.utils.FileUtils;
import com.dranolio.reading.utils.ActivityTracker;
import com.dranolio.reading.utils.url.UrlParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class TabsManager {

    private TabsManager() {
    }

    private static class TabsManagerHolder {
        private static final TabsManager instance = new TabsManager();
    }

    public static TabsManager getInstance() {
        return TabsManagerHolder.instance;
    }

    private File tabsConfigDir;

    {
        tabsConfigDir = new File(ActivityTracker.getAppContext().getFilesDir(), "tabsConfig");
    }

    @SuppressLint("CheckResult")
    public void refreshTabs() {
        // Order matters: the directory is deleted, then saveConfig recreates it before any icon is
        // moved in, so downloadIcon has a directory to move into and new icons are not wiped. The
        // icon downloads block the io thread one after another.
        ApiServices.getConfigApi().getTabs()
                .subscribeOn(Schedulers.io())
                .map(ModeBase::getData)
                .map(TabsModel::getTabs)
                .map(tabs -> {
                    return new Pair<>(tabs, new Gson().toJson(tabs));
                })
                .filter(p -> !TextUtils.equals(p.second, loadConfig()))
                .doOnNext(p -> FileUtils.deleteFile(tabsConfigDir))
                .doOnNext(p -> saveConfig(p.second))
                .map(p -> p.first)
                .flatMap(Observable::fromIterable)
                .doOnNext(model -> downloadIcon(model.getDefaultIcon()))
                .doOnNext(model -> downloadIcon(model.getSelectedIcon()))
                .subscribe(m -> {
                    // Runs once per emitted tab and only when the config changed; an unchanged
                    // config is filtered out and leaves the stored time as it was.
                    CommonPrefs.setCheckTabsUpdateTime(System.currentTimeMillis());
                }, Throwable::printStackTrace);
    }

    /**
     * 获取展示的Tab列表
     *
     * @return Tab List
     */
    public List<TabsModel.TabModel> getCurrentTabList() {
        List<TabsModel.TabModel> tabs = loadCachedTabs();
        if (tabs != null && tabs.size() != 0) {
            // Tabs outside their online/offline window, and repeats of an index already taken, are
            // dropped here.
            List<TabsModel.TabModel> list = filterValidTabs(tabs);
            if (list.isEmpty()) {
                com.dranolio.reading.logging.LogManager.log("TabsManager", "getCurrentTabList: list is empty after filterList, use default!!!");
                return getDefaultTabs();
            } else {
                // The extra tab takes index list.size(), so with surviving tabs at indices 0 and 1
                // it gets 2. It has no URL and uses bundled drawables.
                list.add(createTab("我的", list.size(), null, R.drawable.icon_mine_normal, R.drawable.icon_mine_selected, -1, -1));
                return list;
            }
        } else {
            com.dranolio.reading.logging.LogManager.log("TabsManager", "getCurrentTabList: loadConfig is empty, use default!!!");
            return getDefaultTabs();
        }
    }

    private List<TabsModel.TabModel> filterValidTabs(List<TabsModel.TabModel> tabs) {
        SparseArray<TabsModel.TabModel> indexValidMap = new SparseArray<>();
        List<TabsModel.TabModel> list = new ArrayList<>();
        for (TabsModel.TabModel tab : tabs) {
            // The first active tab for an index wins. An inactive tab does not claim its index, so
            // a later active tab with the same index can still be kept. Config order is preserved.
            if (indexValidMap.get(tab.getIndex()) != null) {
                continue;
            }
            if (isTabActive(tab)) {
                indexValidMap.put(tab.getIndex(), tab);
                list.add(tab);
            }
        }
        return list;
    }

    private List<TabsModel.TabModel> loadCachedTabs() {
        String content = loadConfig();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        List<TabsModel.TabModel> tabs = new Gson().fromJson(content, new TypeToken<List<TabsModel.TabModel>>() {
        }.getType());
        for (TabsModel.TabModel tab : tabs) {
            // A missing icon file is downloaded here, which blocks until Glide finishes. If that
            // fails, the file is null and the tab gets a null bitmap.
            File file = new File(tabsConfigDir, UrlParser.getKey(tab.getDefaultIcon()));
            if (!FileUtils.exists(file)) {
                file = downloadIcon(tab.getDefaultIcon());
            }
            tab.setDefaultBitmap(file == null ? null : BitmapFactory.decodeFile(file.getPath()));
            file = new File(tabsConfigDir, UrlParser.getKey(tab.getSelectedIcon()));
            if (!FileUtils.exists(file)) {
                file = downloadIcon(tab.getSelectedIcon());
            }
            tab.setSelectedBitmap(file == null ? null : BitmapFactory.decodeFile(file.getPath()));
        }
        return tabs;
    }

    private List<TabsModel.TabModel> getDefaultTabs() {
        List<TabsModel.TabModel> tabs = new ArrayList<>();
        // The -1 online and offline values make isTabActive treat these tabs as always active.
        tabs.add(createTab("首页", 0, FeedUrls.getFeedBaseUrl() + "#page=news", R.drawable.icon_home_normal, R.drawable.icon_home_selected, -1, -1));
        tabs.add(createTab("视频", 1, FeedUrls.getFeedBaseUrl() + "#page=video", R.drawable.icon_video_normal, R.drawable.icon_video_selected, -1, -1));
        tabs.add(createTab("我的", 2, null, R.drawable.icon_mine_normal, R.drawable.icon_mine_selected, -1, -1));
        return tabs;
    }

    private TabsModel.TabModel createTab(String name, int index, String url, int defaultId, int selectedId, int initOnline, int initOffline) {
        TabsModel.TabModel tab = new TabsModel.TabModel();
        tab.setName(name);
        tab.setIndex(index);
        tab.setUrl(url);
        tab.setDefaultBitmap(BitmapFactory.decodeResource(ActivityTracker.getAppContext().getResources(), defaultId));
        tab.setSelectedBitmap(BitmapFactory.decodeResource(ActivityTracker.getAppContext().getResources(), selectedId));
        tab.setOnline(initOnline);
        tab.setOffline(initOffline);
        return tab;
    }

    private boolean isTabActive(TabsModel.TabModel tab) {
        long mills = System.currentTimeMillis();
        // Online and offline are epoch milliseconds, and -1 means no bound on that side; both ends
        // are inclusive. With online 1000, offline -1 and now 5000 the result is true; with
        // offline 4000 it would be false.
        return (tab.getOnline() == -1 || tab.getOnline() <= mills)
                && (tab.getOffline() == -1 || tab.getOffline() >= mills);
    }

    public void saveConfig(String content) {
        FileUtils.createDir(tabsConfigDir);
        FileUtils.writeFile(new File(tabsConfigDir, "config"), content);
    }

    public String loadConfig() {
        return FileUtils.readFile(new File(tabsConfigDir, "config"));
    }

    public File downloadIcon(String url) {
        File f = null;
        try {
            // submit().get() waits for Glide to fetch the file into its own cache. f is assigned
            // only if that succeeds, so a failed download returns null.
            f = Glide.with(ActivityTracker.getAppContext())
                    .downloadOnly()
                    .load(url)
                    .submit()
                    .get();
            String id = UrlParser.getKey(url);
            File newFile = new File(tabsConfigDir, id);
            // The file is stored under the URL key so loadCachedTabs finds it next time without
            // downloading again.
            FileUtils.moveFile(f, newFile, () -> true);
            f = newFile;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return f;
    }

}
