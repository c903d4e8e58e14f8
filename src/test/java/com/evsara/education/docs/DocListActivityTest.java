/*
 * Robolectric tests of the article list. One opens it from the main screen's navigation drawer and
 * checks the rows grouped under catalog headers; the other checks paging after a failed load.
 * XListView puts a header view at adapter position 0 and a footer at the end, so row loops start
 * at 1 and counts subtract the footer.
 */
package com.evsara.education.docs;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocListActivityTest extends AppTestBase {

    @Test
    public void helpManualListsArticlesUnderCatalogHeadersAndOpensOne() throws Exception {
        MainActivity main = start(MainActivity.class, login("student"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_info, 0);
        // Picking the drawer entry records a launch intent on main, and that intent is started
        // here.
        DocListActivity activity = start(DocListActivity.class, shadowOf(main).getNextStartedActivity());
        XListView list = (XListView) activity.findViewById(R.id.docList_lv);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("帮助手册", activity.getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Position 0 is the list header, so data rows start at 1. A row whose catalog bar is
        // visible is written as catalog:article, and any other row as the article alone.
        for (int i = 1; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            rows.add((row.findViewById(R.id.ll_catalog).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.tv_catalog)).getText() + ":" : "")
                    + ((TextView) row.findViewById(R.id.tv_article)).getText());
        }
        assertEquals(Arrays.asList("快速入门:如何登录", "切换机构身份", "常见问题:忘记密码怎么办", "微信绑定指南"), rows);
        screenshot(activity, "docs");

        // With the header counted, position 3 is the third article, so the viewer gets that
        // article's title and a URL whose page is read whole below.
        list.performItemClick(null, 3, 3);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("忘记密码怎么办", page.getStringExtra("title"));
        String html = new Scanner(new URL(page.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("新密码将以短信发送"));
    }

    @Test
    public void aFailedLoadMoreStopsTheFooterAndTheNextOneFetchesTheSamePage() {
        // Puts eighteen copies of article 336 in catalog 3, with IDs 1001 to 1018 and titles
        // numbered 1 to 18.
        for (int i = 1; i <= 18; i++) {
            JsonObject article = server.find("articles", "ArticleID", "336").deepCopy();
            article.addProperty("ArticleID", String.valueOf(1000 + i));
            article.addProperty("CatalogID", "3");
            article.addProperty("Title", "文章" + i);
            server.table("articles").add(article);
        }
        DocListActivity activity = start(DocListActivity.class, new Intent().putExtra("docID", "3").putExtra("docName", "帮助手册"));
        XListView list = (XListView) activity.findViewById(R.id.docList_lv);
        // The count includes the header but not the footer, so 21 is the header plus twenty rows.
        // After the failed and repeated load-more, two more rows arrive, and the last is the
        // eighteenth copy at position 22.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21);
        failOnceThenLoadMore(list, list.getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 23);
        assertEquals("文章18", ((TextView) list.getAdapter().getView(22, null, list).findViewById(R.id.tv_article)).getText().toString());
    }
}
