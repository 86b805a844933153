// Stand-in of the app's backend for development and tests: the state it holds in memory (users,
// drains, sluices, villages, dams and rainfall places with their levels, roles, association
// members, irrigation info, news, articles, uploaded images), seeded from backend-data.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Model {

    static class User {
        int id;
        String mobile;
        String token;
        String regid;
        String name;     // profile; null until saved
        String village;  // profile village, free text
    }

    static class Drain {
        int id;
        String name;
        Drain parent;
        final List<Drain> subs = new ArrayList<>();

        /** The main drain: itself, or its parent for a sub-drain. */
        Drain main() {
            return parent == null ? this : parent;
        }
    }

    static class Sluice {
        int id;
        int drainId;
        String name;
        String zone;
    }

    static class Village {
        int id;
        String name;
        final Set<Integer> drainIds = new LinkedHashSet<>();
    }

    /** A dam (kind "dam") or a rainfall place (kind "rainfall_place"). */
    static class Place {
        int id;
        String kind;
        String name;
        String capacityFeet;
        final List<Level> levels = new ArrayList<>();
    }

    static class Level {
        int id;
        String date;        // as given, d/M/yyyy
        LocalDate day;      // parsed, for ordering
        String inflow;
        String outflow;
        String levelFt;
        String rainfall;
        JsonArray datas = new JsonArray();  // currentleveldatas: {type, flow_rate, path_info{name, capacity}}
        String updatedAt;
    }

    /** A news item (kind "news") or an article (kind "article"). */
    static class Post {
        int id;
        String kind;
        int userId;
        Integer drainId;
        String title;
        String body;
        String youtube;
        String image;       // name under /uploads/, or null
        String updatedAt;
    }

    static class Grant {
        int userId;
        int drainId;
        String role;

        Grant(int userId, int drainId, String role) {
            this.userId = userId;
            this.drainId = drainId;
            this.role = role;
        }
    }

    static class Member {
        int id;
        int drainId;
        int userId;
        int posting;
    }

    static class Info {
        int id;
        int userId;
        int drainId;
        Integer sluiceId;
        int villageId;
        String acres;
    }

    static class Otp {
        String code;
        long expiresAt;
        int wrongTries;
    }

    static class Image {
        byte[] bytes;
        String contentType;
    }

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d/M/yyyy");

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Drain> drains = new LinkedHashMap<>();      // main drains and sub-drains
    final Map<Integer, Sluice> sluices = new LinkedHashMap<>();
    final Map<Integer, Village> villages = new LinkedHashMap<>();
    final Map<Integer, Place> dams = new LinkedHashMap<>();
    final Map<Integer, Place> rainfallPlaces = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Grant> grants = new ArrayList<>();
    final List<Member> members = new ArrayList<>();
    final List<Info> infos = new ArrayList<>();
    final Map<String, Otp> otps = new LinkedHashMap<>();
    final Map<String, Image> images = new LinkedHashMap<>();

    private int nextId = 1000;

    int newId() {
        return nextId++;
    }

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    /** d/M/yyyy (as the app's date fields write it) or yyyy-MM-dd; null if neither. */
    static LocalDate parseDay(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        try {
            return LocalDate.parse(t, DAY);
        } catch (RuntimeException e) {
            // try the next form
        }
        try {
            return LocalDate.parse(t);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- queries

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    List<Drain> mainDrains() {
        List<Drain> list = new ArrayList<>();
        for (Drain d : drains.values()) {
            if (d.parent == null) {
                list.add(d);
            }
        }
        return list;
    }

    boolean hasRole(User u, String role, Integer drainId) {
        for (Grant g : grants) {
            if (g.userId == u.id && g.role.equals(role) && (drainId == null || g.drainId == drainId)) {
                return true;
            }
        }
        return false;
    }

    /** The role on the drain (a sub-drain counts as its main drain), or on any drain if drainId is null. */
    boolean can(User u, String role, Integer drainId) {
        if (drainId != null) {
            Drain d = drains.get(drainId);
            if (d != null) {
                drainId = d.main().id;
            }
        }
        return hasRole(u, role, drainId);
    }

    /** Association management: the app shows it for "manage_association" and grants "association_administrators". */
    boolean canManageAssociation(User u, Integer drainId) {
        return can(u, "manage_association", drainId) || can(u, "association_administrators", drainId);
    }

    /** Levels newest first: by date, then by the order they were added. */
    static List<Level> newestFirst(Place p) {
        List<Level> list = new ArrayList<>(p.levels);
        list.sort((a, b) -> {
            LocalDate da = a.day == null ? LocalDate.MIN : a.day;
            LocalDate db = b.day == null ? LocalDate.MIN : b.day;
            int c = db.compareTo(da);
            return c != 0 ? c : Integer.compare(b.id, a.id);
        });
        return list;
    }

    Level findLevel(Map<Integer, Place> places, int levelId, Place[] owner) {
        for (Place p : places.values()) {
            for (Level l : p.levels) {
                if (l.id == levelId) {
                    owner[0] = p;
                    return l;
                }
            }
        }
        return null;
    }

    /** The drain ids of a main drain and its sub-drains (or just the id of a sub-drain). */
    Set<Integer> drainAndSubs(int drainId) {
        Set<Integer> ids = new LinkedHashSet<>();
        Drain d = drains.get(drainId);
        if (d != null) {
            ids.add(d.id);
            for (Drain s : d.subs) {
                ids.add(s.id);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- seed

    void load(JsonObject data) {
        for (JsonElement e : array(data, "drains")) {
            JsonObject o = e.getAsJsonObject();
            Drain d = drain(o, null);
            for (JsonElement s : array(o, "sub_drains")) {
                d.subs.add(drain(s.getAsJsonObject(), d));
            }
        }
        for (JsonElement e : array(data, "sluices")) {
            JsonObject o = e.getAsJsonObject();
            Sluice s = new Sluice();
            s.id = integer(o, "id");
            s.drainId = integer(o, "drain_id");
            s.name = string(o, "name");
            s.zone = string(o, "zone");
            sluices.put(s.id, s);
        }
        for (JsonElement e : array(data, "villages")) {
            JsonObject o = e.getAsJsonObject();
            Village v = new Village();
            v.id = integer(o, "id");
            v.name = string(o, "name");
            for (JsonElement d : array(o, "drain_ids")) {
                v.drainIds.add(d.getAsInt());
            }
            villages.put(v.id, v);
        }
        for (JsonElement e : array(data, "dams")) {
            place(e.getAsJsonObject(), "dam", dams);
        }
        for (JsonElement e : array(data, "rainfall_places")) {
            place(e.getAsJsonObject(), "rainfall_place", rainfallPlaces);
        }
        for (JsonElement e : array(data, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = integer(o, "id");
            u.mobile = string(o, "mobile");
            if (o.has("profile")) {
                JsonObject p = o.getAsJsonObject("profile");
                u.name = string(p, "name");
                u.village = string(p, "village");
            }
            users.put(u.id, u);
            for (JsonElement r : array(o, "roles")) {
                JsonObject ro = r.getAsJsonObject();
                String drain = string(ro, "drain_id");
                if ("*".equals(drain)) {
                    for (Drain d : mainDrains()) {
                        grants.add(new Grant(u.id, d.id, string(ro, "role")));
                    }
                } else {
                    grants.add(new Grant(u.id, Integer.parseInt(drain), string(ro, "role")));
                }
            }
            for (JsonElement i : array(o, "irrigation_info")) {
                JsonObject io = i.getAsJsonObject();
                Info info = new Info();
                info.id = newId();
                info.userId = u.id;
                info.drainId = integer(io, "drain_id");
                info.sluiceId = io.has("sluice") ? integer(io, "sluice") : null;
                info.villageId = integer(io, "village");
                info.acres = string(io, "acres");
                infos.add(info);
            }
        }
        for (JsonElement e : array(data, "association_members")) {
            JsonObject o = e.getAsJsonObject();
            Member m = new Member();
            m.id = newId();
            m.drainId = integer(o, "drain_id");
            m.userId = integer(o, "user_id");
            m.posting = integer(o, "posting");
            members.add(m);
        }
        for (JsonElement e : array(data, "news")) {
            posts.add(post(e.getAsJsonObject(), "news"));
        }
        for (JsonElement e : array(data, "articles")) {
            posts.add(post(e.getAsJsonObject(), "article"));
        }
    }

    private Drain drain(JsonObject o, Drain parent) {
        Drain d = new Drain();
        d.id = integer(o, "id");
        d.name = string(o, "name");
        d.parent = parent;
        drains.put(d.id, d);
        return d;
    }

    private void place(JsonObject o, String kind, Map<Integer, Place> into) {
        Place p = new Place();
        p.id = integer(o, "id");
        p.kind = kind;
        p.name = string(o, "name");
        p.capacityFeet = string(o, "capacity_feet");
        for (JsonElement e : array(o, "levels")) {
            JsonObject lo = e.getAsJsonObject();
            Level l = new Level();
            l.id = newId();
            l.date = string(lo, "date");
            l.day = parseDay(l.date);
            l.inflow = string(lo, "inflow");
            l.outflow = string(lo, "outflow");
            l.levelFt = string(lo, "level_ft");
            l.rainfall = string(lo, "rainfall_level");
            if (lo.has("currentleveldatas")) {
                l.datas = lo.getAsJsonArray("currentleveldatas").deepCopy();
            }
            l.updatedAt = l.date;
            p.levels.add(l);
        }
        into.put(p.id, p);
    }

    private Post post(JsonObject o, String kind) {
        Post p = new Post();
        p.id = newId();
        p.kind = kind;
        p.userId = integer(o, "user_id");
        p.drainId = o.has("drain_id") ? integer(o, "drain_id") : null;
        p.title = string(o, "title");
        p.body = string(o, "body");
        p.youtube = string(o, "youtubeVideo");
        p.updatedAt = o.has("updated_at") ? string(o, "updated_at") : now();
        return p;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        return Integer.parseInt(o.get(key).getAsString().trim());
    }
}
