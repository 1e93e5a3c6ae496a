/*
 * Lists user accounts and replaces a user's privileges through requests on the administrator's
 * connection. listUsers turns each entry of the users array from admin/users into a UserInfo, and
 * a missing name or email becomes an empty string while a missing status becomes 0.
 * updatePrivileges posts the user name with the privilege names to admin/users/privileges.
 */
package bd.domainentities.core;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * User administration through the logged-in administrator's session.
 */
public final class AdminUtil {
    private AdminUtil() {
    }

    /** All user accounts, sorted by name. */
    public static UserInfo[] listUsers(NexusUser admin) {
        // The response must be an object that holds a users array, or the cast or the loop fails.
        JsonArray users = admin.connection().get("admin/users").getAsJsonObject().getAsJsonArray("users");
        List<UserInfo> out = new ArrayList<>();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            JsonObject attrs = u.getAsJsonObject("attributes");
            List<Privilege> privs = NexusUser$.privileges(u.get("privileges"));
            // The status is read as a string and parsed, so a non-numeric value throws
            // NumberFormatException.
            out.add(new UserInfo(u.get("user").getAsString(),
                    attr(attrs, NexusUser.REALNAME()),
                    attr(attrs, NexusUser.EMAIL()),
                    attrs.has(NexusUser.STATUS()) ? Integer.parseInt(attrs.get(NexusUser.STATUS()).getAsString()) : 0,
                    privs.toArray(new Privilege[0])));
        }
        return out.toArray(new UserInfo[0]);
    }

    private static String attr(JsonObject attrs, String key) {
        // A missing attribute reads as an empty string rather than null.
        return attrs.has(key) ? attrs.get(key).getAsString() : "";
    }

    /** Replaces the user's privileges with the given ones. */
    public static void updatePrivileges(NexusUser admin, String userName, Privilege[] privileges) {
        JsonObject body = new JsonObject();
        body.addProperty("user", userName);
        JsonArray names = new JsonArray();
        for (Privilege p : privileges) {
            names.add(p.name());
        }
        body.add("privileges", names);
        admin.connection().post("admin/users/privileges", body);
    }
}
