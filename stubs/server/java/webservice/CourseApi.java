/*
 * Stand-in web service: courses, lessons and feedback (course/, eva/).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static webservice.WebService.*;

class CourseApi {

    static void register(WebService ws) {
        ws.on("course/GetSubjectList", req -> list(ws.rows("subjects", s -> str(s, "OrgID").equals(req.get("orgID")))));
        ws.on("course/GetHotCourseList", req -> list(courses(ws.rows("courses",
                c -> str(c, "OrgID").equals(req.get("orgID")) && "1".equals(str(c, "Hot"))))));
        ws.on("course/GetMyCourseList", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject e : ws.rows("enrolls", e -> str(e, "UserID").equals(req.get("userID")))) {
                JsonObject c = ws.find("courses", "CourseID", str(e, "CourseID"));
                if (c != null && str(c, "OrgID").equals(req.get("orgID"))) {
                    list.add(0, c);
                }
            }
            return list(courses(list));
        });
        ws.on("course/GetCourseInfo", req -> {
            JsonObject c = ws.find("courses", "CourseID", req.get("courseID"));
            if (c == null) {
                return result(false, "课程不存在");
            }
            JsonObject info = pick(c, "CourseID", "CourseName", "CourseTypeCaption", "Content", "Desc", "AttachURL");
            info.addProperty("VideoURL", str(c, "VideoURL").isEmpty() ? "" : ws.url() + "/res/" + str(c, "VideoURL"));
            info.addProperty("FavorID", ws.favorID(req.get("userID"), "course", str(c, "CourseID")));
            JsonObject enroll = enroll(ws, req.get("userID"), str(c, "CourseID"));
            info.addProperty("EnrollID", enroll == null ? "0" : str(enroll, "EnrollID"));
            info.addProperty("EnrollCount", String.valueOf(ws.rows("enrolls", e -> str(e, "CourseID").equals(str(c, "CourseID"))).size()));
            JsonArray teachers = new JsonArray();
            for (String pid : str(c, "Teachers").split(",")) {
                JsonObject p = ws.find("profiles", "ProfileID", pid);
                JsonObject t = pick(p, "ProfileID", "ProfileName", "ProfileType", "UserID");
                t.addProperty("PhotoURL", str(p, "PhotoURL") == null ? "profile/" + pid + "/photo.jpg" : str(p, "PhotoURL"));
                t.add("OrgName", ws.find("orgs", "OrgID", str(p, "OrgID")).get("OrgName"));
                teachers.add(t);
            }
            JsonObject o = result(true, "");
            o.add("courseInfo", info);
            o.add("courseTeacher", teachers);
            return o;
        });
        ws.on("course/CourseVote", req -> {
            String uid = req.get("userID"), id = req.get("courseID");
            if (!ws.rows("courseVotes", v -> str(v, "UserID").equals(uid) && str(v, "CourseID").equals(id)).isEmpty()) {
                return result(false, "您已经赞过了");
            }
            JsonObject v = new JsonObject();
            v.addProperty("CourseID", id);
            v.addProperty("UserID", uid);
            v.addProperty("Vote", req.getInt("vote", 1));
            ws.table("courseVotes").add(v);
            return result(true, "点赞成功");
        });
        ws.on("course/UserEnroll", req -> {
            if (ws.find("courses", "CourseID", req.get("courseID")) == null) {
                return result(false, "课程不存在");
            }
            if (enroll(ws, req.get("userID"), req.get("courseID")) != null) {
                return result(false, "您已报名该课程");
            }
            return ws.addEnroll("enrolls", "CourseID", req.get("courseID"), req.get("userID"));
        });
        ws.favors("course", "courseID", "courses", "CourseID");
        ws.on("course/GetCourseComment", req -> page(ws.comments("courseComments", "CourseID", req.get("courseID")), req));
        ws.on("course/AddCourseComment", req -> ws.addComment("courseComments", "CourseID", req.get("courseID"), req));
        ws.on("course/GetLessonList", req -> page(lessons(ws, req, (l, list) -> {
            for (JsonObject d : ws.rows("lessonDocs", d -> str(d, "LessonID").equals(str(l, "LessonID")))) {
                list.add(pick(d, "DocID", "DocName", "DocType", "DocURL"));
            }
        }, "DocList"), req));
        ws.on("course/GetUserLessonFeedback", req -> page(lessons(ws, req, (l, list) -> {
            for (JsonObject a : ws.rows("evaluations", a -> str(a, "LessonID").equals(str(l, "LessonID")))) {
                JsonObject f = pick(a, "EvaName", "ActivityID");
                f.addProperty("ProfileID", report(ws, req.get("profileID"), str(a, "ActivityID")) == null ? "0" : req.get("profileID"));
                list.add(f);
            }
        }, "FeedbackList"), req));
        ws.on("eva/GetPersonFeedbackDetail", req -> {
            JsonObject a = ws.find("evaluations", "ActivityID", req.get("activityID"));
            JsonObject r = report(ws, req.get("profileID"), req.get("activityID"));
            if (a == null || r == null) {
                return html("学习反馈", "<p>暂无反馈</p>");
            }
            JsonObject p = ws.find("profiles", "ProfileID", req.get("profileID"));
            return html(str(a, "EvaName"), "<p>" + escape(str(p, "ProfileName")) + "</p><p>评价: " + escape(str(r, "Score"))
                    + "</p><p>" + escape(str(r, "Comment")) + "</p>");
        });
    }

    interface Details {
        void add(JsonObject lesson, JsonArray list);
    }

    static JsonObject list(List<JsonObject> rows) {
        JsonObject o = state(1, "");
        o.add("list", array(rows));
        return o;
    }

    static List<JsonObject> courses(List<JsonObject> rows) {
        List<JsonObject> list = new ArrayList<>();
        rows.forEach(c -> list.add(pick(c, "CourseID", "CourseName", "CourseTypeCaption", "Content", "AttachURL")));
        return list;
    }

    static JsonObject enroll(WebService ws, String uid, String courseID) {
        List<JsonObject> list = ws.rows("enrolls", e -> str(e, "UserID").equals(uid) && str(e, "CourseID").equals(courseID));
        return list.isEmpty() ? null : list.get(0);
    }

    static JsonObject report(WebService ws, String profileID, String activityID) {
        List<JsonObject> list = ws.rows("evaReports", r -> str(r, "ProfileID").equals(profileID) && str(r, "ActivityID").equals(activityID));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The course's lessons, each with its list of details (as JSON text) under the key. */
    static List<JsonObject> lessons(WebService ws, Request req, Details details, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject l : ws.rows("lessons", l -> str(l, "CourseID").equals(req.get("courseID")))) {
            JsonObject o = pick(l, "LessonID", "LessonName", "Content", "LessonTime", "OpenState");
            JsonArray items = new JsonArray();
            details.add(l, items);
            o.addProperty(key, items.toString());
            list.add(o);
        }
        return list;
    }
}
