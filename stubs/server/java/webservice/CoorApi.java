/*
 * Stand-in web service: coordination (coor/). A coordination (coors) runs through its nodes (coorNodes: a start
 * node, the steps, a finish node, ordered by NodeCode); the executors of the active step get a runtime row each
 * (coorRuntimes), their submitted opinions end the step and activate the next one. Attachments in coorAttaches.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static webservice.WebService.*;

class CoorApi {

    static void register(WebService ws) {
        ws.on("coor/GetProcessingList", req -> list(ws, req, ws.rows("coorRuntimes", r -> r.get("SubmitTime").isJsonNull()
                && str(r, "UserID").equals(req.get("userID")))));
        ws.on("coor/GetProcessedList", req -> list(ws, req, ws.rows("coorRuntimes", r -> !r.get("SubmitTime").isJsonNull()
                && str(r, "UserID").equals(req.get("userID")) && type(ws, r) == 1)));
        ws.on("coor/GetCreatedList", req -> {
            List<JsonObject> runtimes = new ArrayList<>();
            for (JsonObject c : ws.rows("coors", c -> str(c, "AuthorID").equals(req.get("userID")))) {
                List<JsonObject> rs = ws.rows("coorRuntimes", r -> str(r, "CoordinateID").equals(str(c, "CoordinateID")) && type(ws, r) == 1);
                if (!rs.isEmpty()) {
                    runtimes.add(rs.get(rs.size() - 1));
                }
            }
            return list(ws, req, runtimes);
        });
        ws.on("coor/GetCoordinateInfo", req -> {
            JsonObject c = ws.find("coors", "CoordinateID", req.get("coordinateID"));
            if (c == null) {
                return result(false, "协同不存在");
            }
            JsonObject info = pick(c, "CoordinateID", "CoordinateName", "CoordinateContent", "AuthorID", "AddTime", "State");
            info.addProperty("Caption", caption(ws, str(c, "AuthorID")));
            info.addProperty("CoordinateStatus", status(c));
            List<String> names = new ArrayList<>();
            String node = "";
            for (JsonObject r : ws.rows("coorRuntimes", r -> str(r, "CoordinateID").equals(str(c, "CoordinateID")) && r.get("SubmitTime").isJsonNull())) {
                names.add(str(r, "ExecuteUserName"));
                node = str(ws.find("coorNodes", "NodeID", str(r, "NodeID")), "NodeName");
            }
            info.addProperty("NodeName", names.isEmpty() ? status(c) : node + "：" + String.join("、", names));
            info.addProperty("blnSubmit", open(ws, req.get("nodeID"), req.get("userID")) == null ? "0" : "1");
            JsonObject o = result(true, "");
            o.add("coorInfo", info);
            o.add("coorAttach", array(ws.rows("coorAttaches", a -> str(a, "CoordinateID").equals(str(c, "CoordinateID")))));
            return o;
        });
        ws.on("coor/GetWorkFlowInfo", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject n : nodes(ws, req.get("coordinateID"))) {
                JsonObject o = pick(n, "NodeID", "NodeCode", "NodeType", "NodeName", "ActiveTime", "SubmitTime");
                JsonArray runtimes = new JsonArray();
                ws.rows("coorRuntimes", r -> str(r, "NodeID").equals(str(n, "NodeID"))).forEach(r ->
                        runtimes.add(pick(r, "ExecuteUserName", "SubmitTime", "UserOpinion", "UserRuntimeContent")));
                o.add("UserRuntimeList", runtimes);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("list", list);
            return o;
        });
        ws.on("coor/UserSubmit", req -> {
            JsonObject r = open(ws, req.get("nodeID"), req.get("userID"));
            if (r == null) {
                return result(false, "该协同已处理或您不是处理人");
            }
            r.addProperty("SubmitTime", now());
            r.addProperty("UserOpinion", req.getInt("userOpinion", 1));
            r.addProperty("UserRuntimeContent", req.get("userRuntimeContent", ""));
            JsonArray chosen = new JsonParser().parse(req.get("indexData", "[]")).getAsJsonArray();
            JsonObject node = ws.find("coorNodes", "NodeID", req.get("nodeID"));
            List<JsonObject> nodes = nodes(ws, str(node, "CoordinateID"));
            if (chosen.size() > 0) {
                JsonObject next = nodes.get(nodes.indexOf(node) + 1);
                if (next.get("NodeType").getAsInt() == 3) {
                    next = node(ws, str(node, "CoordinateID"), str(next, "NodeCode"), 1, "步骤" + str(next, "NodeCode"), chosen);
                    nodes.get(nodes.size() - 1).addProperty("NodeCode", String.valueOf(nodes.size()));
                }
                next.add("Executors", chosen);
            }
            if (open(ws, str(node, "NodeID"), null) == null) {
                node.addProperty("SubmitTime", now());
                advance(ws, node);
            }
            return result(true, "提交成功");
        });
        ws.on("coor/DelCoordinateAttach", req -> ws.table("coorAttaches").remove(ws.find("coorAttaches", "AttachID", req.get("attachID")))
                ? result(true, "删除成功") : result(false, "附件不存在"));
        ws.on("coor/UploadCoordinateAttach", req -> {
            String cid = req.get("coordinateID");
            Upload zip = req.files.get("attachFile");
            if (zip == null || ws.find("coors", "CoordinateID", cid) == null) {
                return result(false, "上传失败");
            }
            JsonObject a = null;
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes));
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                a = new JsonObject();
                String id = String.valueOf(ws.nextId("coorAttaches", "AttachID")), name = e.getName();
                a.addProperty("AttachID", id);
                a.addProperty("CoordinateID", cid);
                a.addProperty("AttachName", name);
                a.addProperty("AttachType", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                a.addProperty("AttachURL", "coor/" + cid + "/s/" + id + "_" + name);
                a.addProperty("AddTime", now());
                ws.saveUpload(str(a, "AttachURL"), out.toByteArray());
                ws.saveUpload(str(a, "AttachURL").replace("/s/", "/o/"), out.toByteArray());
                ws.table("coorAttaches").add(a);
            }
            if (a == null) {
                return result(false, "上传失败");
            }
            JsonObject o = result(true, "上传成功");
            o.add("AttachInfo", a);
            return o;
        });
        ws.on("coor/GetHisCoordinateList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : ws.rows("coors", c -> str(c, "AuthorID").equals(req.get("userID")) && str(c, "FormID").equals(req.get("formID")))) {
                JsonObject o = pick(c, "CoordinateID", "CoordinateName");
                JsonArray nodes = new JsonArray();
                nodes(ws, str(c, "CoordinateID")).stream().filter(n -> n.get("NodeType").getAsInt() == 1)
                        .forEach(n -> nodes.add(pick(n, "NodeID", "Executors")));
                o.add("NodeList", nodes);
                list.add(0, o);
            }
            return page(list, req);
        });
        ws.on("coor/AddCoordinate", req -> {
            JsonArray steps = new JsonParser().parse(req.get("nodeData", "[]")).getAsJsonArray();
            boolean set = steps.size() > 0;
            for (JsonElement s : steps) {
                set &= users(ws, s.getAsJsonObject().getAsJsonArray("Executors")).size() > 0;
            }
            if (req.get("coordinateName", "").trim().isEmpty() || !set || ws.find("coorForms", "FormID", req.get("formID")) == null) {
                return result(false, "请填写标题并设置流程");
            }
            String cid = String.valueOf(ws.nextId("coors", "CoordinateID"));
            JsonObject c = new JsonObject();
            c.addProperty("CoordinateID", cid);
            c.addProperty("FormID", req.get("formID"));
            c.addProperty("AuthorID", req.get("userID"));
            c.addProperty("CoordinateName", req.get("coordinateName").trim());
            c.addProperty("CoordinateContent", req.get("coordinateContent", ""));
            c.addProperty("AddTime", now());
            c.addProperty("State", 1);
            ws.table("coors").add(c);
            JsonObject start = node(ws, cid, "0", 0, "发起", new JsonArray());
            start.addProperty("ActiveTime", now());
            start.addProperty("SubmitTime", now());
            runtime(ws, start, req.get("userID")).addProperty("SubmitTime", now());
            for (int i = 0; i < steps.size(); i++) {
                node(ws, cid, String.valueOf(i + 1), 1, "步骤" + (i + 1), steps.get(i).getAsJsonObject().getAsJsonArray("Executors"));
            }
            node(ws, cid, String.valueOf(steps.size() + 1), 3, "结束", new JsonArray());
            advance(ws, start);
            JsonObject o = result(true, "发起成功");
            o.addProperty("CoordinateID", cid);
            return o;
        });
    }

    /** Rows of the lists, newest first, for runtimes of coordinations of the form. */
    private static JsonObject list(WebService ws, Request req, List<JsonObject> runtimes) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : runtimes) {
            JsonObject c = ws.find("coors", "CoordinateID", str(r, "CoordinateID"));
            if (req.get("formID") != null && !req.get("formID").equals(str(c, "FormID"))) {
                continue;
            }
            JsonObject o = pick(c, "CoordinateID", "CoordinateName", "AddTime");
            o.add("NodeID", r.get("NodeID"));
            o.addProperty("CoordinateStatus", status(c));
            o.add("ExecuteUserName", r.get("ExecuteUserName"));
            if (!r.get("UserOpinion").isJsonNull()) {
                o.add("UserOpinion", r.get("UserOpinion"));
            }
            o.addProperty("ACount", String.valueOf(ws.rows("coorAttaches", a -> str(a, "CoordinateID").equals(str(c, "CoordinateID"))).size()));
            o.addProperty("Caption", caption(ws, str(c, "AuthorID")));
            list.add(0, o);
        }
        return page(list, req);
    }

    /** Ends the node's step: activates the next node that has executors, or finishes the coordination. */
    private static void advance(WebService ws, JsonObject node) {
        List<JsonObject> nodes = nodes(ws, str(node, "CoordinateID"));
        JsonObject next = nodes.get(nodes.indexOf(node) + 1);
        next.addProperty("ActiveTime", now());
        if (next.get("NodeType").getAsInt() == 3) {
            next.addProperty("SubmitTime", now());
            ws.find("coors", "CoordinateID", str(node, "CoordinateID")).addProperty("State", 2);
            return;
        }
        Set<String> users = users(ws, next.getAsJsonArray("Executors"));
        users.forEach(uid -> runtime(ws, next, uid));
        if (users.isEmpty()) {
            next.addProperty("SubmitTime", now());
            advance(ws, next);
        }
    }

    /** The user IDs of executors chosen with the contact picker: profiles, and the members of classes. */
    private static Set<String> users(WebService ws, JsonArray executors) {
        Set<String> users = new LinkedHashSet<>();
        for (JsonElement e : executors == null ? new JsonArray() : executors) {
            JsonObject x = e.getAsJsonObject();
            List<String> profiles = new ArrayList<>();
            if ("profile".equals(str(x, "Type"))) {
                profiles.add(str(x, "ID"));
            }
            ws.rows("classMembers", m -> "class".equals(str(x, "Type")) && str(m, "ClassID").equals(str(x, "ID")))
                    .forEach(m -> profiles.add(str(m, "ProfileID")));
            for (String p : profiles) {
                String uid = str(ws.find("profiles", "ProfileID", p), "UserID");
                if (uid != null && !uid.isEmpty()) {
                    users.add(uid);
                }
            }
        }
        return users;
    }

    private static JsonObject node(WebService ws, String cid, String code, int type, String name, JsonArray executors) {
        JsonObject n = new JsonObject();
        n.addProperty("NodeID", String.valueOf(ws.nextId("coorNodes", "NodeID")));
        n.addProperty("CoordinateID", cid);
        n.addProperty("NodeCode", code);
        n.addProperty("NodeType", type);
        n.addProperty("NodeName", name);
        n.add("ActiveTime", null);
        n.add("SubmitTime", null);
        n.add("Executors", executors);
        ws.table("coorNodes").add(n);
        return n;
    }

    private static JsonObject runtime(WebService ws, JsonObject node, String uid) {
        JsonObject r = new JsonObject();
        r.addProperty("RuntimeID", String.valueOf(ws.nextId("coorRuntimes", "RuntimeID")));
        r.add("CoordinateID", node.get("CoordinateID"));
        r.add("NodeID", node.get("NodeID"));
        r.addProperty("UserID", uid);
        r.addProperty("ExecuteUserName", caption(ws, uid));
        r.add("SubmitTime", null);
        r.add("UserOpinion", null);
        r.addProperty("UserRuntimeContent", "");
        ws.table("coorRuntimes").add(r);
        return r;
    }

    /** The open runtime of the user (of anybody when uid is null) on the node, or null. */
    private static JsonObject open(WebService ws, String nodeID, String uid) {
        List<JsonObject> list = ws.rows("coorRuntimes", r -> str(r, "NodeID").equals(nodeID) && r.get("SubmitTime").isJsonNull()
                && (uid == null || str(r, "UserID").equals(uid)));
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<JsonObject> nodes(WebService ws, String cid) {
        List<JsonObject> nodes = ws.rows("coorNodes", n -> str(n, "CoordinateID").equals(cid));
        nodes.sort((a, b) -> Integer.parseInt(str(a, "NodeCode")) - Integer.parseInt(str(b, "NodeCode")));
        return nodes;
    }

    private static int type(WebService ws, JsonObject runtime) {
        return ws.find("coorNodes", "NodeID", str(runtime, "NodeID")).get("NodeType").getAsInt();
    }

    private static String status(JsonObject c) {
        return c.get("State").getAsInt() == 2 ? "已结束" : "办理中";
    }

    private static String caption(WebService ws, String uid) {
        return str(ws.find("users", "UserID", uid), "Caption");
    }
}
