/*
 * Tests the app catalog screen and the folder app list. Catalog tabs are built from the server's
 * catalogs, shown again from the cache on the next start, and trimmed when a catalog is removed.
 * Pages are found through the catalogID argument of each AppListFragment. rows reads each row's
 * title by building its view through the adapter, skipping the header at position 0 and any
 * load-more footer. The second test checks paging of ten rows at a time, the footer that is
 * removed on the last page, and a refresh from the first page.
 */
package com.evsara.education.application;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListTest extends AppTestBase {

    /** The titles of the list's rows, without the refresh header and the load-more footer. */
    static List<String> rows(XListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Stopping before the footers means a list on its last page, which has no footer, still
        // yields every row.
        for (int i = 1; i < a.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((TextView) a.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns null until the fragment for that catalog has been created, so callers poll with
     * waitFor.
     */
    private static XListView page(AppMainActivity activity, String catalogID) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppListFragment && catalogID.equals(f.getArguments().getString("catalogID"))) {
                return (XListView) f.getView().findViewById(R.id.appList_lv);
            }
        }
        return null;
    }

    /** The catalogs of the pages that the pager shows. */
    private static Set<String> shownCatalogs(AppMainActivity activity) {
        Set<String> catalogs = new TreeSet<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments that the pager has detached are left out, so the set holds only the pages
            // that are shown.
            if (f instanceof AppListFragment && !f.isDetached()) {
                catalogs.add(f.getArguments().getString("catalogID"));
            }
        }
        return catalogs;
    }

    @Test
    public void catalogTabsListTheirAppsFromTheCacheThenTheServerAndAFolderOpensItsOwnList() throws Exception {
        login("teacher");
        AppMainActivity activity = start(AppMainActivity.class, new Intent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && page(activity, "1") != null && rows(page(activity, "1")).size() == 4);
        assertEquals(Arrays.asList("教学", "办公", "生活"), Arrays.asList(pager.getAdapter().getPageTitle(0),
                pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
        assertEquals(Arrays.asList("校园消息", "课程学习", "作息时间", "校历"), rows(page(activity, "1")));
        screenshot(activity, "app-catalog");
        AppMainActivity again = start(AppMainActivity.class, new Intent());
        // Read right after start, before any server reply, so the three pages come from the cache.
        assertEquals(3, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
        // Waits until no shown dialog is still showing, so the server reload has finished.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // With the first catalog removed on the server, the next start shows the second catalog
        // first and only catalogs 2 and 3.
        server.table("appCatalogs").remove(0);
        AppMainActivity fewer = start(AppMainActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("办公", ((ViewPager) fewer.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
        assertEquals(new TreeSet<>(Arrays.asList("2", "3")), shownCatalogs(fewer));

        // Returns to the first screen and switches to catalog 3's page at index 2.
        pager.setCurrentItem(2);
        waitFor(() -> page(activity, "3") != null && rows(page(activity, "3")).size() == 3);
        XListView list = page(activity, "3");
        // The third data row is a folder; it opens the folder list with folderID 10.
        list.performItemClick(null, 3, 3);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals("10", folder.getStringExtra("folderID"));
        AppListActivity folderList = start(AppListActivity.class, folder);
        XListView apps = (XListView) folderList.findViewById(R.id.appList_lv);
        waitFor(() -> rows(apps).size() == 2);
        assertEquals("更多应用", folderList.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("作业辅导", "图书馆"), rows(apps));
        // Tapping an app shows the Wi-Fi warning toast instead of starting a download.
        apps.performItemClick(null, 1, 1);
        assertEquals("当前非Wi-Fi网络,请在Wi-Fi下下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsLoadTenAtATimeUntilTheLastPageAndRefreshFromTheFirst() {
        // Adds eleven apps to catalog 1, named from 0 to 10 with IDs 100 to 110. Folder 10 then
        // holds thirteen apps, and the teaching tab holds fifteen.
        for (int i = 0; i < 11; i++) {
            JsonObject app = server.find("apps", "AppID", "12").deepCopy();
            app.addProperty("AppID", String.valueOf(100 + i));
            app.addProperty("AppName", "应用" + i);
            app.addProperty("CatalogID", "1");
            server.table("apps").add(app);
        }
        login("student");
        AppListActivity activity = start(AppListActivity.class, new Intent().putExtra("folderID", "10").putExtra("folderName", "更多应用"));
        XListView list = (XListView) activity.findViewById(R.id.appList_lv);
        waitFor(() -> rows(list).size() == 10);
        // The footer stays while more pages remain and is removed once the last page (rows 11 to
        // 13) has loaded.
        assertEquals(1, list.getFooterViewsCount());
        failOnceThenLoadMore(list, list.getCount() - 1);
        waitFor(() -> rows(list).size() == 13);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals("应用10", rows(list).get(12));
        // Refreshing reloads from the first page: ten rows, and the footer comes back.
        activity.onRefresh();
        waitFor(() -> rows(list).size() == 10);
        assertEquals(1, list.getFooterViewsCount());

        AppMainActivity main = start(AppMainActivity.class, new Intent());
        waitFor(() -> page(main, "1") != null && rows(page(main, "1")).size() == 10);
        XListView teaching = page(main, "1");
        failOnceThenLoadMore(teaching, teaching.getCount() - 1);
        waitFor(() -> rows(teaching).size() == 15);
        assertEquals("应用10", rows(teaching).get(14));
    }
}
