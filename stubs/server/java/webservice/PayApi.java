/*
 * Stand-in web service: orders and payment (pay/). Paying itself is no part of it: the app's billing stand-in answers
 * unpaid, so orders stay in state 1001 until cancelled.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static webservice.WebService.*;

class PayApi {

    static void register(WebService ws) {
        ws.on("pay/GetUserOrderList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : ws.rows("orders", o -> str(o, "UserID").equals(req.get("userID")))) {
                JsonObject row = pick(o, "OrderID", "OrderCode", "OrderDate", "OrderSource", "OrderState", "StateCaption", "OrderDetail");
                double price = 0;
                int num = 0;
                for (JsonElement d : o.getAsJsonArray("OrderDetail")) {
                    num += d.getAsJsonObject().get("ItemNum").getAsInt();
                    price += d.getAsJsonObject().get("ItemPrice").getAsDouble() * d.getAsJsonObject().get("ItemNum").getAsInt();
                }
                row.addProperty("OrgName", str(ws.find("orgs", "OrgID", str(o, "OrgID")), "OrgName"));
                row.addProperty("TotalPrice", price);
                row.addProperty("TotalNum", num);
                list.add(0, row);
            }
            return page(list, req);
        });
        ws.on("pay/AddUserOrder", req -> {
            JsonObject item = "2".equals(req.get("orderSource")) ? ws.find("activities", "ActivityID", req.get("itemID"))
                    : ws.find("payItems", "PayItemID", req.get("itemID"));
            if (item == null || req.getInt("itemNum", 0) < 1) {
                return result(false, "订单信息有误");
            }
            JsonObject d = new JsonObject();
            d.addProperty("ItemID", req.get("itemID"));
            d.addProperty("ItemName", req.get("itemName"));
            d.addProperty("ItemPrice", req.get("itemPrice"));
            d.addProperty("ItemNum", req.get("itemNum"));
            d.add("AttachURL", item.get("AttachURL"));
            JsonArray detail = new JsonArray();
            detail.add(d);
            int id = ws.nextId("orders", "OrderID");
            JsonObject o = new JsonObject();
            o.addProperty("OrderID", String.valueOf(id));
            o.addProperty("OrderCode", now().substring(0, 10).replace("-", "") + String.format("%04d", id));
            o.addProperty("OrderDate", now());
            o.addProperty("UserID", req.get("userID"));
            o.addProperty("OrgID", req.get("orgID"));
            o.addProperty("OrderSource", req.get("orderSource"));
            o.add("OrderDetail", detail);
            ws.table("orders").add(o);
            setState(ws, o, "1001", "待支付", "订单已提交，等待支付");
            JsonObject r = result(true, "订单已提交");
            r.add("OrderCode", o.get("OrderCode"));
            return r;
        });
        ws.on("pay/UserCancelOrder", req -> {
            JsonObject o = ws.find("orders", "OrderID", req.get("orderID"));
            if (o == null || !str(o, "UserID").equals(req.get("userID")) || !"1001".equals(str(o, "OrderState"))) {
                return result(false, "此订单不能取消");
            }
            setState(ws, o, "1010", "已取消", "用户取消订单");
            return result(true, "订单已取消");
        });
        ws.on("pay/GetOrderLogList", req -> page(ws.rows("orderLogs", l -> str(l, "OrderID").equals(req.get("orderID"))), req));
        ws.on("pay/GetPayGroupInfo", req -> {
            JsonObject g = ws.find("payGroups", "PayGroupID", req.get("payGroupID"));
            if (g == null) {
                return result(false, "缴费项目不存在");
            }
            JsonObject o = state(1, "");
            o.add("data", pick(g, "GroupName", "GroupDesc"));
            o.add("list", array(ws.rows("payItems", i -> str(i, "PayGroupID").equals(req.get("payGroupID")))));
            return o;
        });
    }

    private static void setState(WebService ws, JsonObject order, String state, String caption, String log) {
        order.addProperty("OrderState", state);
        order.addProperty("StateCaption", caption);
        JsonObject l = new JsonObject();
        l.add("OrderID", order.get("OrderID"));
        l.addProperty("StateCaption", caption);
        l.addProperty("LogContent", log);
        l.addProperty("AddTime", now());
        ws.table("orderLogs").add(l);
    }
}
