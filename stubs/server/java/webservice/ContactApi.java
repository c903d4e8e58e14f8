/*
 * Stand-in web service: contacts and contact groups (profile/).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static webservice.WebService.*;

class ContactApi {

    static void register(WebService ws) {
        ws.on("profile/GetProfileDetail", req -> {
            JsonObject p = ws.find("profiles", "ProfileID", req.get("profileID"));
            if (p == null) {
                return result(false, "该联系人不存在");
            }
            JsonObject c = ws.find("profileContacts", "ProfileID", str(p, "ProfileID"));
            JsonObject d = pick(p, "ProfileID", "ProfileName", "ProfileType");
            d.addProperty("ProfileNo", c == null ? "" : str(c, "ProfileNo"));
            d.addProperty("blnLock", c == null || c.get("blnLock") == null ? 0 : c.get("blnLock").getAsInt());
            d.addProperty("PhotoURL", ProfileApi.photo(p));
            JsonArray classes = new JsonArray();
            for (JsonObject k : ProfileApi.classesOf(ws, str(p, "ProfileID"))) {
                JsonObject o = new JsonObject();
                o.addProperty("ClassID", str(k, "ClassID"));
                o.addProperty("ClassName", str(k, "ClassCaption"));
                o.addProperty("MC", String.valueOf(ws.rows("classMembers", m -> str(k, "ClassID").equals(str(m, "ClassID"))).size()));
                classes.add(o);
            }
            JsonObject o = state(1, "");
            o.add("data", d);
            o.add("list", classes);
            return o;
        });
    }
}
