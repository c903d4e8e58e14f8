/*
 * Tests the order list, order log, pay group and payment screens for a student account. The
 * private static paid field of BillingService is set by reflection to choose whether a payment
 * succeeds, and the @After hook sets it back to false so each test starts with unpaid billing.
 * Tests check rendered rows and started intents, press confirm dialogs through ShadowDialog, and
 * check the server's orders and order logs. addOrders copies an existing order so the list spans
 * two pages for the load-more and cancel-reload tests.
 */
package com.evsara.education.pay;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import billing.BillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayTest extends AppTestBase {

    @Before
    public void logIn() {
        login("student");
    }

    @After
    public void unpaid() throws Exception {
        // Runs after every test, including failed ones, so a test that set paid to true cannot
        // leave it set for the next test.
        billingAnswers(false);
    }

    /** The billing stand-in answers unpaid; only tests change its answer. */
    private static void billingAnswers(boolean paid) throws Exception {
        // The field is private and static, so setAccessible is needed and null is passed as the
        // instance.
        Field f = BillingService.class.getDeclaredField("paid");
        f.setAccessible(true);
        f.set(null, paid);
    }

    /**
     * Strips the XListView's header wrapper so counts and indexes cover data rows only.
     */
    static ListAdapter rows(XListView lv) {
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(XListView lv, int i) {
        // Builds a fresh view from the adapter for data index i, so it reflects the adapter's
        // current data rather than a view on screen.
        return rows(lv).getView(i, null, lv);
    }

    @Test
    public void ordersShowTheirStateOpenTheLogPayAndCancel() throws Exception {
        OrderListActivity activity = start(OrderListActivity.class, new Intent());
        XListView lv = activity.findViewById(R.id.orderList_lv);
        waitFor(() -> rows(lv).getCount() == 2);
        screenshot(activity, "order_list");
        View unpaid = row(lv, 0);
        assertEquals("待支付", text(unpaid, R.id.tv_orderState));
        assertEquals("180.0", text(unpaid, R.id.tv_info2));
        // The second order is in a state without a pay action, so its pay button is hidden.
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.op_payment).getVisibility());

        unpaid.findViewById(R.id.iv_orderLog).performClick();
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("orderID"));
        // Pay on the unpaid order opens payment with that order's code and item name.
        unpaid.findViewById(R.id.op_payment).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("202612010002", pay.getStringExtra("orderCode"));
        assertEquals("校服费", pay.getStringExtra("item_name"));

        // Cancelling needs the OK in the confirm dialog. Afterwards the row reads cancelled and
        // loses its cancel button, and the server's order gets state 1010.
        unpaid.findViewById(R.id.op_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        waitFor(() -> "已取消".equals(((Map<?, ?>) rows(lv).getItem(0)).get("StateCaption")));
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.op_cancel).getVisibility());
        assertEquals("1010", server.find("orders", "OrderID", "2").get("OrderState").getAsString());

        // the next visit shows the cached list first
        server.on("pay/GetUserOrderList", req -> new JsonPrimitive(""));
        // The server now answers with an empty string, so the two rows can only come from the copy
        // saved on the first visit.
        XListView cached = start(OrderListActivity.class, new Intent()).findViewById(R.id.orderList_lv);
        assertEquals(2, rows(cached).getCount());
    }

    /** Ten more orders of the student: 12 in all, 10 on the first page. */
    private void addOrders() {
        // Each copy is deep, so changing its OrderID leaves order 2 untouched; IDs 3 to 12 join
        // orders 1 and 2.
        for (int i = 3; i <= 12; i++) {
            JsonObject o = server.find("orders", "OrderID", "2").deepCopy();
            o.addProperty("OrderID", String.valueOf(i));
            server.table("orders").add(o);
        }
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneAsksForTheSamePage() {
        addOrders();
        XListView orders = start(OrderListActivity.class, new Intent()).findViewById(R.id.orderList_lv);
        waitFor(() -> rows(orders).getCount() == 10);
        // After the failed attempt, the retry must fetch the second page, giving exactly 12 rows;
        // a skipped page would leave 10.
        failOnceThenLoadMore(orders, orders.getCount() - 1);
        waitFor(() -> rows(orders).getCount() == 12);

        // Order 1's log starts with 2 entries, so ten copies make 12: again a page of 10 plus 2.
        for (int i = 0; i < 10; i++) {
            server.table("orderLogs").add(server.find("orderLogs", "OrderID", "1").deepCopy());
        }
        XListView log = start(OrderLogActivity.class, new Intent().putExtra("orderID", "1")).findViewById(R.id.orderLog_lv);
        waitFor(() -> rows(log).getCount() == 10);
        failOnceThenLoadMore(log, log.getCount() - 1);
        waitFor(() -> rows(log).getCount() == 12);
    }

    @Test
    public void aCancelAfterLoadingMoreReloadsThe1stPage() {
        addOrders();
        OrderListActivity activity = start(OrderListActivity.class, new Intent());
        XListView lv = activity.findViewById(R.id.orderList_lv);
        waitFor(() -> rows(lv).getCount() == 10);
        // Loads the second page directly. The cancel that follows must reload only the first page,
        // so the count falls from 12 back to 10, with the cancelled order at index 0.
        activity.onLoadMore();
        waitFor(() -> rows(lv).getCount() == 12);
        row(lv, 0).findViewById(R.id.op_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        waitFor(() -> rows(lv).getCount() == 10 && "已取消".equals(((Map<?, ?>) rows(lv).getItem(0)).get("StateCaption")));
    }

    @Test
    public void orderLogListsTheStates() throws Exception {
        OrderLogActivity activity = start(OrderLogActivity.class, new Intent().putExtra("orderID", "1"));
        XListView lv = activity.findViewById(R.id.orderLog_lv);
        waitFor(() -> rows(lv).getCount() == 2);
        assertEquals("已完成", text(row(lv, 1), R.id.iv_title));
        screenshot(activity, "order_log");
    }

    @Test
    public void payGroupHandsSmsItemsToTheComposerAndMobileItemsToThePayment() throws Exception {
        PayGroupActivity activity = start(PayGroupActivity.class, new Intent().putExtra("payGroupID", "1").putExtra("payGroupName", "学费"));
        XListView lv = activity.findViewById(R.id.payItemList_lv);
        waitFor(() -> rows(lv).getCount() == 3);
        assertEquals("2026学年秋季缴费", text(activity.getWindow().getDecorView(), R.id.tv_groupName));
        screenshot(activity, "pay_group");

        // Row 2 is an SMS item. Its button opens the message composer with the number and body
        // taken from the item, without a confirm dialog.
        row(lv, 2).findViewById(R.id.btn_do).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:10658000", sms.getDataString());
        assertEquals("BX100", sms.getStringExtra("sms_body"));

        // Row 0 goes through payment. Its button first asks for confirmation showing the price,
        // and OK starts PaymentActivity with the price passed as a string.
        row(lv, 0).findViewById(R.id.btn_do).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定支付180元?", text(confirm.getWindow().getDecorView(), R.id.delete_tv));
        confirm.findViewById(R.id.delete_ok).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("180", pay.getStringExtra("item_price"));
    }

    @Test
    public void paymentCreatesTheOrderWhichStaysUnpaid() throws Exception {
        OrderListActivity.intRefresh = 0;
        PaymentActivity activity = start(PaymentActivity.class, new Intent().putExtra("item_id", "2")
                .putExtra("item_name", "作业本").putExtra("item_price", "2.5").putExtra("item_num", "4"));
        View root = activity.getWindow().getDecorView();
        // The total is price times quantity: 2.5 × 4 = 10.0.
        assertEquals("¥10.0", text(root, R.id.tv_total));
        ListView channels = activity.findViewById(R.id.channel_lv);
        // Tapping the caption of channel 1 selects it and deselects channel 0, so only one channel
        // stays selected.
        channels.getAdapter().getView(1, null, channels).findViewById(R.id.tv_caption).performClick();
        assertEquals("1", ((Map<?, ?>) channels.getAdapter().getItem(1)).get("isSelect"));
        assertEquals("0", ((Map<?, ?>) channels.getAdapter().getItem(0)).get("isSelect"));

        // With billing unpaid, the first pay creates order 3 for u2 in state 1001, shows the
        // unpaid result and raises the order list's refresh flag once.
        activity.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> text(root, R.id.tv_result).equals("支付未成功，订单尚未支付"));
        screenshot(activity, "payment");
        JsonObject order = server.find("orders", "OrderID", "3");
        assertEquals("1001", order.get("OrderState").getAsString());
        assertEquals("u2", order.get("UserID").getAsString());
        assertEquals(1, OrderListActivity.intRefresh);

        // Paying again now succeeds at once, since the result is checked without waiting. It
        // disables the button and reuses order 3, so the orders table stays at 3 rows.
        billingAnswers(true);
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("支付成功", text(root, R.id.tv_result));
        assertFalse(activity.findViewById(R.id.btn_pay).isEnabled());
        assertEquals(3, server.table("orders").size());
    }

    @Test
    public void anExistingOrderIsPaidWithoutANewOne() {
        // orderCode together with orderSource 1 points at an existing order. Paying it, still
        // unpaid, adds no order, so the table keeps its two original rows.
        PaymentActivity activity = start(PaymentActivity.class, new Intent().putExtra("orderCode", "202612010002")
                .putExtra("orderSource", 1).putExtra("item_id", "1").putExtra("item_name", "校服费")
                .putExtra("item_price", "180").putExtra("item_num", "1"));
        activity.findViewById(R.id.btn_pay).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.tv_result)).getText().toString().startsWith("支付未成功"));
        assertEquals(2, server.table("orders").size());
    }
}
