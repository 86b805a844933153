// Stand-in of the app's backend for development and tests: the routes of the app's CreateService,
// each computing its answer from the state in Model. Answers: lists and status under "result";
// write outcomes as top-level "error" (null on success, a message on failure) and "message".
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class Api {

    /** One request: the DefaultObject fields, its "body" field parsed, the file part, the caller. */
    static class Req {
        String route;               // e.g. "api/v1/login"
        JsonObject obj = new JsonObject();
        JsonObject body = new JsonObject();
        Multipart.Part file;
        String token;
        String base;                // "http://<Host header>"
    }

    /** Roles the administrator screens can grant (the app's ConstantStrings.permissionList()). */
    static final Set<String> GRANTABLE = new LinkedHashSet<>(Arrays.asList(
            "view_users", "post_news", "post_news_all", "association_administrators",
            "manage_dams_levels", "send_dams_notification", "send_news_notification",
            "send_news_all_notification"));

    static final long OTP_LIFETIME_MS = 10 * 60 * 1000;
    static final int OTP_TRIES = 5;

    // Messages the app shows (toasts).
    static final String M_FORM = "படிவத்தை முழுமையாக பூர்த்தி செய்யவும்";
    static final String M_LOGIN = "மீண்டும் உள் நுழையவும்";
    static final String M_DENIED = "உங்களுக்கு இதற்கான அனுமதி இல்லை";
    static final String M_NOT_FOUND = "தகவல் கிடைக்கவில்லை";
    static final String M_SAVED = "சேமிக்கப்பட்டது";
    static final String M_DELETED = "நீக்கப்பட்டது";
    static final String M_SENT = "நோட்டிபிகேஷன் அனுப்பப்பட்டது";
    static final String M_MOBILE = "சரியான கைபேசி எண்ணை உள்ளிடவும்";
    static final String M_OTP_SENT = "OTP அனுப்பப்பட்டது";
    static final String M_OTP_WRONG = "தவறான OTP";
    static final String M_NOT_REGISTERED = "இந்த கைபேசி எண் பதிவு செய்யப்படவில்லை";

    private final Model m;
    private final Outbox outbox;
    private final String appHash;
    private final SecureRandom random = new SecureRandom();

    Api(Model model, Outbox outbox, String appHash) {
        this.m = model;
        this.outbox = outbox;
        this.appHash = appHash;
    }

    /** The answer to a route, or null if there is no such route. */
    synchronized JsonObject handle(Req r) {
        try {
            return route(r);
        } catch (Refused e) {
            return e.answer;
        }
    }

    /** A failed check's answer, thrown so the handler stops where the check is. */
    private static final class Refused extends RuntimeException {
        final JsonObject answer;

        Refused(JsonObject answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    /** The caller, by the Bearer token; an unknown token is answered with 401. */
    private Model.User user(Req r) {
        Model.User u = m.userByToken(r.token);
        if (u == null) {
            throw new Refused(fail(401, M_LOGIN));
        }
        return u;
    }

    private JsonObject route(Req r) {
        switch (r.route) {
            case "api/v1/otp": return otp(r);
            case "api/v1/register": return register(r);
            case "api/v1/login": return login(r);
            case "api/v1/update_regid": return updateRegid(r);
            case "api/v1/profile": return profile(r);
            case "api/v1/save_profile": return saveProfile(r);
            case "api/v1/get_news": return getNews(r);
            case "api/v1/add_news": return savePost(r, "news", false);
            case "api/v1/update_news": return savePost(r, "news", true);
            case "api/v1/delete_news": return deletePost(r, "news");
            case "api/v1/send_news_push_notification": return sendPostNotification(r, "news");
            case "api/v1/main": return articles(r);
            case "api/v1/add_article": return savePost(r, "article", false);
            case "api/v1/update_article": return savePost(r, "article", true);
            case "api/v1/delete_article": return deletePost(r, "article");
            case "api/v1/send_article_push_notification": return sendPostNotification(r, "article");
            case "api/v1/drains": return drains(r);
            case "api/v1/sluices": return sluices(r);
            case "api/v1/villages": return villages(r);
            case "api/v1/irrigation_info": return irrigationInfo(r);
            case "api/v1/add_irrigation_info": return saveIrrigationInfo(r, false);
            case "api/v1/update_irrigation_info": return saveIrrigationInfo(r, true);
            case "api/v1/delete_irrigation_info": return deleteIrrigationInfo(r);
            case "api/v1/get_association": return association(r);
            case "api/v1/get_my_association": return myAssociation(r);
            case "api/v1/add_association_member": return saveMember(r, false);
            case "api/v1/update_association_member": return saveMember(r, true);
            case "api/v1/pap_administrators": return papAdministrators(r);
            case "api/v1/add_pap_administrator": return savePapAdministrator(r, false);
            case "api/v1/update_pap_administrator": return savePapAdministrator(r, true);
            case "api/v1/delete_pap_administrator": return deletePapAdministrator(r);
            case "api/v1/search_farmers": return searchFarmers(r);
            case "api/v1/view_farmers": return viewFarmers(r);
            case "api/v2/dams": return dams(r, false);
            case "api/v2/dams_list": return dams(r, true);
            case "api/v2/dam_level": return levels(r, m.dams);
            case "api/v2/rainfall_level": return levels(r, m.rainfallPlaces);
            case "api/v1/add_dam_level": return saveLevel(r, m.dams, false);
            case "api/v1/update_dam_level": return saveLevel(r, m.dams, true);
            case "api/v1/delete_dam_level": return deleteLevel(r, m.dams);
            case "api/v2/add_rainfall_level": return saveLevel(r, m.rainfallPlaces, false);
            case "api/v2/update_rainfall_level": return saveLevel(r, m.rainfallPlaces, true);
            case "api/v2/delete_rainfall_level": return deleteLevel(r, m.rainfallPlaces);
            case "api/v1/send_dams_psh_notification": return sendDamsNotification(r);
            default: return null;
        }
    }

    // ================================================================ login, register, profile

    private JsonObject otp(Req r) {
        String mobile = mobile(str(r.obj, "mobile"));
        if (mobile == null) {
            return fail(400, M_MOBILE);
        }
        sendOtp(mobile);
        return ok(M_OTP_SENT, new JsonObject());
    }

    private JsonObject register(Req r) {
        String mobile = mobile(str(r.obj, "mobile"));
        String otp = str(r.obj, "otp");
        if (mobile == null) {
            return fail(400, M_MOBILE);
        }
        if (otp == null || otp.isEmpty()) {
            return fail(400, M_FORM);
        }
        if (!checkOtp(mobile, otp)) {
            return fail(400, M_OTP_WRONG);
        }
        Model.User u = m.userByMobile(mobile);
        String message = "பதிவு செய்யப்பட்டது";
        if (u == null) {
            u = new Model.User();
            u.id = 1;
            for (Model.User other : m.users.values()) {
                u.id = Math.max(u.id, other.id + 1);
            }
            u.mobile = mobile;
            m.users.put(u.id, u);
        } else {
            message = "ஏற்கனவே பதிவு செய்யப்பட்டுள்ளது";
        }
        JsonObject result = session(u);
        return ok(message, result);
    }

    private JsonObject login(Req r) {
        String mobile = mobile(str(r.obj, "mobile"));
        if (mobile == null) {
            return fail(400, M_MOBILE);
        }
        Model.User u = m.userByMobile(mobile);
        if (u == null) {
            return fail(404, M_NOT_REGISTERED);
        }
        String otp = str(r.obj, "otp");
        if (otp == null || otp.trim().isEmpty()) {
            sendOtp(mobile);
            return ok(M_OTP_SENT, new JsonObject());
        }
        if (!checkOtp(mobile, otp.trim())) {
            return fail(400, M_OTP_WRONG);
        }
        JsonObject result = session(u);
        return ok("உள் நுழைந்துவிட்டீர்கள்", result, 100);
    }

    private void sendOtp(String mobile) {
        Model.Otp otp = new Model.Otp();
        otp.code = String.format("%06d", random.nextInt(1_000_000));
        otp.expiresAt = System.currentTimeMillis() + OTP_LIFETIME_MS;
        m.otps.put(mobile, otp);
        // The form an SMS Retriever message has: "<#>" first, the app's 11-character hash last.
        outbox.sms(mobile, "<#> Your PAP OTP is " + otp.code + "\n" + appHash);
    }

    private boolean checkOtp(String mobile, String code) {
        Model.Otp otp = m.otps.get(mobile);
        if (otp == null || otp.expiresAt < System.currentTimeMillis()) {
            return false;
        }
        if (!otp.code.equals(code.trim())) {
            // After a few wrong guesses the code is void; a new one must be asked for.
            if (++otp.wrongTries >= OTP_TRIES) {
                m.otps.remove(mobile);
            }
            return false;
        }
        m.otps.remove(mobile);
        return true;
    }

    /** What login, register and get_news tell about the caller. */
    private JsonObject session(Model.User u) {
        if (u.token == null) {
            u.token = token();
        }
        JsonObject result = new JsonObject();
        result.addProperty("api_token", u.token);
        result.add("user", user(u));
        result.add("roles", roles(u));
        result.addProperty("hasProfile", u.name != null && !u.name.isEmpty());
        result.addProperty("hasIrrigationInfo", infosOf(u).size() > 0);
        return result;
    }

    String tokenFor(String mobile) {
        Model.User u = m.userByMobile(mobile);
        if (u == null) {
            return null;
        }
        if (u.token == null) {
            u.token = token();
        }
        return u.token;
    }

    String regidFor(String mobile) {
        Model.User u = m.userByMobile(mobile);
        return u == null ? null : u.regid;
    }

    private String token() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JsonObject updateRegid(Req r) {
        Model.User u = user(r);
        u.regid = str(r.obj, "regid");
        return ok(M_SAVED, new JsonObject());
    }

    private JsonObject profile(Req r) {
        Model.User u = user(r);
        JsonObject result = new JsonObject();
        if (u.name != null) {
            JsonObject p = new JsonObject();
            p.addProperty("name", u.name);
            put(p, "village", u.village);
            result.add("profile", p);
        }
        return list(result);
    }

    private JsonObject saveProfile(Req r) {
        Model.User u = user(r);
        String name = trimmed(r.body, "name");
        if (name == null) {
            return fail(400, "பெயரை உள்ளிடவும்");
        }
        u.name = name;
        u.village = trimmed(r.body, "village");
        return ok(M_SAVED, new JsonObject());
    }

    // ================================================================ news and articles

    private JsonObject getNews(Req r) {
        Model.User u = m.userByToken(r.token);
        JsonObject result;
        if (u == null) {
            // NewsFragment reads result.status 401 as "logged out"; the posts are public.
            result = new JsonObject();
            result.addProperty("status", 401);
            result.addProperty("message", M_LOGIN);
        } else {
            result = session(u);
            result.addProperty("status", 200);
        }
        result.add("posts", posts(r, "news"));
        JsonObject answer = new JsonObject();
        answer.add("error", JsonNull.INSTANCE);
        answer.add("result", result);
        return answer;
    }

    private JsonObject articles(Req r) {
        JsonObject result = new JsonObject();
        result.add("posts", posts(r, "article"));
        return list(result);
    }

    private JsonArray posts(Req r, String kind) {
        List<Model.Post> list = new ArrayList<>();
        for (Model.Post p : m.posts) {
            if (p.kind.equals(kind)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Model.Post p) -> p.updatedAt).thenComparingInt(p -> p.id).reversed());
        JsonArray array = new JsonArray();
        for (Model.Post p : list) {
            array.add(post(r, p));
        }
        return array;
    }

    private JsonObject post(Req r, Model.Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("user_id", String.valueOf(p.userId));
        o.addProperty("type", p.kind);
        put(o, "title", p.title);
        put(o, "body", p.body);
        if (p.image != null) {
            o.addProperty("image", r.base + "/uploads/" + p.image);
        }
        put(o, "youtubeVideo", p.youtube);
        if (p.drainId != null) {
            o.addProperty("drain_id", String.valueOf(p.drainId));
            Model.Drain d = m.drains.get(p.drainId);
            if (d != null) {
                o.add("drain_info", drain(d));
            }
        }
        o.addProperty("updated_at", p.updatedAt);
        o.addProperty("itemType", 0);
        return o;
    }

    /** add_news / update_news / add_article / update_article: multipart "body" + optional image. */
    private JsonObject savePost(Req r, String kind, boolean update) {
        Model.User u = user(r);
        String title = trimmed(r.body, "title");
        String content = trimmed(r.body, "content");
        Integer drainId = null;
        if (kind.equals("news")) {
            drainId = integer(r.body, "drain_id");
            if (drainId == null || !m.drains.containsKey(drainId)) {
                return fail(400, M_FORM);
            }
        }
        if (title == null || content == null) {
            return fail(400, M_FORM);
        }
        Model.Post p;
        if (update) {
            p = findPost(integer(r.body, "id"), kind);
            if (p == null) {
                return fail(404, M_NOT_FOUND);
            }
            if (!mayWrite(u, kind, p.drainId) || !mayWrite(u, kind, drainId)) {
                return fail(403, M_DENIED);
            }
        } else {
            if (!mayWrite(u, kind, drainId)) {
                return fail(403, M_DENIED);
            }
            p = new Model.Post();
            p.id = m.newId();
            p.kind = kind;
            p.userId = u.id;
            m.posts.add(p);
        }
        p.drainId = drainId;
        p.title = title;
        p.body = content;
        p.youtube = trimmed(r.body, "youtubeVideo");
        if (r.file != null && r.file.data.length > 0) {
            if (p.image != null) {
                m.images.remove(p.image);
            }
            p.image = storeImage(r.file);
        }
        p.updatedAt = Model.now();
        JsonObject result = new JsonObject();
        result.add("post", post(r, p));
        return ok(M_SAVED, result);
    }

    private boolean mayWrite(Model.User u, String kind, Integer drainId) {
        if (kind.equals("article")) {
            return m.can(u, "post_articles", null);
        }
        return m.can(u, "post_news_all", null) || (drainId != null && m.can(u, "post_news", drainId));
    }

    private JsonObject deletePost(Req r, String kind) {
        Model.User u = user(r);
        Integer id = integer(r.body, "id");
        if (id == null) {
            id = integer(r.obj, "id");
        }
        Model.Post p = findPost(id, kind);
        if (p == null) {
            return fail(404, M_NOT_FOUND);
        }
        boolean allowed = kind.equals("article")
                ? m.can(u, "post_articles", null)
                : p.userId == u.id || m.can(u, "post_news_all", null);
        if (!allowed) {
            return fail(403, M_DENIED);
        }
        m.posts.remove(p);
        if (p.image != null) {
            m.images.remove(p.image);
        }
        return ok(M_DELETED, new JsonObject());
    }

    private JsonObject sendPostNotification(Req r, String kind) {
        Model.User u = user(r);
        Model.Post p = findPost(integer(r.obj, "id"), kind);
        if (p == null) {
            return fail(404, M_NOT_FOUND);
        }
        String topic;
        String type;
        if (kind.equals("article")) {
            if (!m.can(u, "send_articles_notifications", null)) {
                return fail(403, M_DENIED);
            }
            topic = "all";
            type = "articles";
        } else {
            type = "news";
            if (m.can(u, "send_news_all_notification", null)) {
                topic = "all";
            } else if (p.drainId != null && p.drainId > 0 && m.can(u, "send_news_notification", p.drainId)) {
                topic = "drain_" + m.drains.get(p.drainId).main().id;
            } else {
                return fail(403, M_DENIED);
            }
        }
        String image = p.image == null ? null : r.base + "/uploads/" + p.image;
        outbox.push(topic, type, p.title, p.body, image);
        return ok(M_SENT, new JsonObject());
    }

    private Model.Post findPost(Integer id, String kind) {
        if (id == null) {
            return null;
        }
        for (Model.Post p : m.posts) {
            if (p.id == id && p.kind.equals(kind)) {
                return p;
            }
        }
        return null;
    }

    private String storeImage(Multipart.Part part) {
        String type = imageType(part);
        String ext = type.equals("image/png") ? ".png" : type.equals("image/webp") ? ".webp" : ".jpg";
        byte[] name = new byte[8];
        random.nextBytes(name);
        StringBuilder sb = new StringBuilder();
        for (byte b : name) {
            sb.append(String.format("%02x", b));
        }
        String file = sb + ext;
        Model.Image image = new Model.Image();
        image.bytes = part.data;
        image.contentType = type;
        m.images.put(file, image);
        return file;
    }

    /** The app sends its image part as "multipart/form-data", so the type comes from the bytes. */
    private static String imageType(Multipart.Part part) {
        byte[] b = part.data;
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') {
            return "image/webp";
        }
        if (part.contentType != null && part.contentType.startsWith("image/")) {
            return part.contentType;
        }
        return "image/jpeg";
    }

    Model.Image image(String name) {
        synchronized (this) {
            return m.images.get(name);
        }
    }

    // ================================================================ drains, sluices, villages

    private JsonObject drains(Req r) {
        String type = str(r.obj, "type");
        String role = null;
        if ("news".equals(type)) {
            role = "post_news";
        } else if ("manage_association".equals(type) || "pap_administrators".equals(type)) {
            role = "manage_association";
        } else if ("view_farmers".equals(type)) {
            role = "view_users";
        }
        Model.User u = m.userByToken(r.token);
        if (role != null && u == null) {
            return fail(401, M_LOGIN);
        }
        JsonArray array = new JsonArray();
        for (Model.Drain d : m.mainDrains()) {
            boolean shown;
            if (role == null) {
                shown = true;
            } else if (role.equals("post_news")) {
                shown = m.can(u, "post_news_all", null) || m.can(u, "post_news", d.id);
            } else if (role.equals("manage_association")) {
                shown = m.canManageAssociation(u, d.id);
            } else {
                shown = m.can(u, role, d.id);
            }
            if (shown) {
                array.add(drain(d));
            }
        }
        JsonObject result = new JsonObject();
        result.add("drains", array);
        return list(result);
    }

    private JsonObject sluices(Req r) {
        Integer drainId = integer(r.obj, "drain_id");
        JsonArray array = new JsonArray();
        if (drainId != null) {
            Set<Integer> ids = m.drainAndSubs(drainId);
            for (Model.Sluice s : m.sluices.values()) {
                if (ids.contains(s.drainId)) {
                    array.add(sluice(s));
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("sluices", array);
        return list(result);
    }

    private JsonObject villages(Req r) {
        Integer drainId = integer(r.obj, "drain_id");
        Model.Drain d = drainId == null ? null : m.drains.get(drainId);
        JsonArray array = new JsonArray();
        for (Model.Village v : m.villages.values()) {
            if (drainId == null || (d != null && v.drainIds.contains(d.main().id))) {
                array.add(village(v));
            }
        }
        JsonObject result = new JsonObject();
        result.add("villages", array);
        return list(result);
    }

    // ================================================================ irrigation info

    private List<Model.Info> infosOf(Model.User u) {
        List<Model.Info> list = new ArrayList<>();
        for (Model.Info i : m.infos) {
            if (i.userId == u.id) {
                list.add(i);
            }
        }
        return list;
    }

    private JsonObject irrigationInfo(Req r) {
        Model.User u = user(r);
        JsonArray array = new JsonArray();
        for (Model.Info i : infosOf(u)) {
            array.add(info(i));
        }
        JsonObject result = new JsonObject();
        result.add("irrigation_info", array);
        return list(result);
    }

    private JsonObject saveIrrigationInfo(Req r, boolean update) {
        Model.User u = user(r);
        Integer drainId = integer(r.body, "drain_id");
        Integer sluiceId = integer(r.body, "sluice");
        Integer villageId = integer(r.body, "village");
        String acres = trimmed(r.body, "acres");
        Model.Drain d = drainId == null ? null : m.drains.get(drainId);
        if (d == null || villageId == null || !m.villages.containsKey(villageId) || number(acres) == null
                || number(acres) <= 0) {
            return fail(400, M_FORM);
        }
        if (!m.villages.get(villageId).drainIds.contains(d.main().id)) {
            return fail(400, "கிராமம் இந்த கால்வாயின் பாசனப் பகுதியில் இல்லை");
        }
        if (sluiceId != null) {
            Model.Sluice s = m.sluices.get(sluiceId);
            if (s == null || !m.drainAndSubs(d.id).contains(s.drainId)) {
                return fail(400, "மடை இந்த கால்வாயில் இல்லை");
            }
        }
        Model.Info info;
        if (update) {
            info = ownInfo(u, integer(r.body, "id"));
            if (info == null) {
                return fail(404, M_NOT_FOUND);
            }
        } else {
            info = new Model.Info();
            info.id = m.newId();
            info.userId = u.id;
            m.infos.add(info);
        }
        info.drainId = d.id;
        info.sluiceId = sluiceId;
        info.villageId = villageId;
        info.acres = acres;
        JsonObject result = new JsonObject();
        result.add("irrigation_info", one(info(info)));
        return ok(M_SAVED, result);
    }

    private JsonObject deleteIrrigationInfo(Req r) {
        Model.User u = user(r);
        Model.Info info = ownInfo(u, integer(r.body, "id"));
        if (info == null) {
            return fail(404, M_NOT_FOUND);
        }
        m.infos.remove(info);
        return ok(M_DELETED, new JsonObject());
    }

    private Model.Info ownInfo(Model.User u, Integer id) {
        for (Model.Info i : m.infos) {
            if (id != null && i.id == id && i.userId == u.id) {
                return i;
            }
        }
        return null;
    }

    // ================================================================ associations

    private JsonObject association(Req r) {
        Model.User u = user(r);
        Model.Drain d = mainDrain(integer(r.obj, "drain_id"));
        if (d == null) {
            return fail(400, M_FORM);
        }
        if (!m.canManageAssociation(u, d.id)) {
            return fail(403, M_DENIED);
        }
        JsonArray array = new JsonArray();
        for (Model.Member mem : membersOf(d.id)) {
            array.add(member(mem));
        }
        JsonObject result = new JsonObject();
        result.add("association_members", array);
        return list(result);
    }

    /** A header row (type 1) per drain the caller farms in or is a member of, then its members. */
    private JsonObject myAssociation(Req r) {
        Model.User u = user(r);
        Set<Integer> drainIds = new LinkedHashSet<>();
        for (Model.Info i : infosOf(u)) {
            drainIds.add(m.drains.get(i.drainId).main().id);
        }
        for (Model.Member mem : m.members) {
            if (mem.userId == u.id) {
                drainIds.add(mem.drainId);
            }
        }
        List<Integer> sorted = new ArrayList<>(drainIds);
        sorted.sort(null);
        JsonArray array = new JsonArray();
        for (int drainId : sorted) {
            Model.Drain d = m.drains.get(drainId);
            JsonObject header = new JsonObject();
            header.addProperty("id", 0);
            header.addProperty("type", 1);
            header.addProperty("posting", 0);
            header.addProperty("drain_id", String.valueOf(d.id));
            header.add("drain_info", drain(d));
            array.add(header);
            for (Model.Member mem : membersOf(drainId)) {
                array.add(member(mem));
            }
        }
        JsonObject result = new JsonObject();
        result.add("my_association", array);
        return list(result);
    }

    private JsonObject saveMember(Req r, boolean update) {
        Model.User u = user(r);
        Integer posting = integer(r.body, "posting");
        Integer userId = integer(r.body, "user_id");
        if (posting == null || posting < 1 || posting > 5) {
            return fail(400, M_FORM);
        }
        if (userId != null && !m.users.containsKey(userId)) {
            return fail(404, "விவசாயி கிடைக்கவில்லை");
        }
        Model.Member mem;
        if (update) {
            Integer memberId = integer(r.body, "member_id");
            mem = null;
            for (Model.Member x : m.members) {
                if (memberId != null && x.id == memberId) {
                    mem = x;
                }
            }
            if (mem == null) {
                return fail(404, M_NOT_FOUND);
            }
            if (!m.canManageAssociation(u, mem.drainId)) {
                return fail(403, M_DENIED);
            }
            if (userId != null && userId != mem.userId && memberOf(mem.drainId, userId) != null) {
                return fail(400, "இவர் ஏற்கனவே சபை உறுப்பினர்");
            }
        } else {
            Model.Drain d = mainDrain(integer(r.body, "drain_id"));
            if (d == null || userId == null) {
                return fail(400, M_FORM);
            }
            if (!m.canManageAssociation(u, d.id)) {
                return fail(403, M_DENIED);
            }
            if (memberOf(d.id, userId) != null) {
                return fail(400, "இவர் ஏற்கனவே சபை உறுப்பினர்");
            }
            mem = new Model.Member();
            mem.id = m.newId();
            mem.drainId = d.id;
            m.members.add(mem);
        }
        if (userId != null) {
            mem.userId = userId;
        }
        mem.posting = posting;
        JsonObject result = new JsonObject();
        result.add("association_members", one(member(mem)));
        return ok(M_SAVED, result);
    }

    private List<Model.Member> membersOf(int drainId) {
        List<Model.Member> list = new ArrayList<>();
        for (Model.Member mem : m.members) {
            if (mem.drainId == drainId) {
                list.add(mem);
            }
        }
        list.sort(Comparator.comparingInt((Model.Member x) -> x.posting).thenComparingInt(x -> x.id));
        return list;
    }

    private Model.Member memberOf(int drainId, int userId) {
        for (Model.Member mem : m.members) {
            if (mem.drainId == drainId && mem.userId == userId) {
                return mem;
            }
        }
        return null;
    }

    // ================================================================ PAP administrators (roles)

    private JsonObject papAdministrators(Req r) {
        Model.User u = user(r);
        Model.Drain d = mainDrain(integer(r.obj, "drain_id"));
        if (d == null) {
            return fail(400, M_FORM);
        }
        if (!m.canManageAssociation(u, d.id)) {
            return fail(403, M_DENIED);
        }
        Set<Integer> userIds = new LinkedHashSet<>();
        for (Model.Grant g : m.grants) {
            if (g.drainId == d.id) {
                userIds.add(g.userId);
            }
        }
        JsonArray array = new JsonArray();
        for (int userId : userIds) {
            Model.User admin = m.users.get(userId);
            JsonObject o = new JsonObject();
            o.addProperty("id", admin.id);
            o.addProperty("user_id", String.valueOf(admin.id));
            o.addProperty("type", 0);
            o.addProperty("posting", 0);
            o.add("drain_info", drain(d));
            o.add("profile_info", farmer(admin));
            o.add("farmer_info", farmer(admin));
            JsonArray roles = new JsonArray();
            for (Model.Grant g : m.grants) {
                if (g.drainId == d.id && g.userId == userId) {
                    JsonObject role = new JsonObject();
                    role.addProperty("role", g.role);
                    role.addProperty("drain_id", String.valueOf(g.drainId));
                    JsonObject info = new JsonObject();
                    info.addProperty("role", g.role);
                    role.add("role_info", info);
                    roles.add(role);
                }
            }
            o.add("roles", roles);
            array.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("association_members", array);
        return list(result);
    }

    /** Add and update set the user's grantable roles on the drain; other roles stay. */
    private JsonObject savePapAdministrator(Req r, boolean update) {
        Model.User u = user(r);
        Model.Drain d = mainDrain(integer(r.obj, "drain_id"));
        Integer userId = integer(r.obj, "user_id");
        if (d == null || userId == null) {
            return fail(400, M_FORM);
        }
        if (!m.canManageAssociation(u, d.id)) {
            return fail(403, M_DENIED);
        }
        if (!m.users.containsKey(userId)) {
            return fail(404, "விவசாயி கிடைக்கவில்லை");
        }
        List<String> roles = new ArrayList<>();
        try {
            String text = str(r.obj, "roles");
            if (text != null && !text.isEmpty()) {
                for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                    roles.add(e.getAsString());
                }
            }
        } catch (RuntimeException e) {
            return fail(400, M_FORM);
        }
        for (String role : roles) {
            if (!GRANTABLE.contains(role)) {
                return fail(400, "தெரியாத அனுமதி: " + role);
            }
        }
        if (!update && roles.isEmpty()) {
            return fail(400, "குறைந்தது ஒரு அனுமதியை தேர்வு செய்யவும்");
        }
        m.grants.removeIf(g -> g.drainId == d.id && g.userId == userId && GRANTABLE.contains(g.role));
        for (String role : new LinkedHashSet<>(roles)) {
            m.grants.add(new Model.Grant(userId, d.id, role));
        }
        return ok(M_SAVED, new JsonObject());
    }

    private JsonObject deletePapAdministrator(Req r) {
        Model.User u = user(r);
        Model.Drain d = mainDrain(integer(r.obj, "drain_id"));
        Integer userId = integer(r.obj, "user_id");
        if (d == null || userId == null) {
            return fail(400, M_FORM);
        }
        if (!m.canManageAssociation(u, d.id)) {
            return fail(403, M_DENIED);
        }
        boolean removed = m.grants.removeIf(g -> g.drainId == d.id && g.userId == userId);
        if (!removed) {
            return fail(404, M_NOT_FOUND);
        }
        return ok(M_DELETED, new JsonObject());
    }

    // ================================================================ farmers

    private static final int PAGE_SIZE = 50;

    /** Users with irrigation info on the drain (or its sub-drains); all users without a drain. */
    private List<Model.User> farmersOf(Integer drainId) {
        Set<Integer> ids = drainId == null ? null : m.drainAndSubs(drainId);
        List<Model.User> list = new ArrayList<>();
        for (Model.User u : m.users.values()) {
            boolean in = ids == null;
            for (Model.Info i : m.infos) {
                if (!in && i.userId == u.id && ids.contains(i.drainId)) {
                    in = true;
                }
            }
            if (in) {
                list.add(u);
            }
        }
        return list;
    }

    private JsonObject searchFarmers(Req r) {
        Model.User u = user(r);
        Integer drainId = integer(r.obj, "drain_id");
        if (!(m.canManageAssociation(u, drainId) || m.can(u, "view_users", drainId))) {
            return fail(403, M_DENIED);
        }
        String q = str(r.obj, "q");
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Model.User> found = new ArrayList<>();
        for (Model.User f : farmersOf(drainId)) {
            String name = f.name == null ? "" : f.name.toLowerCase(Locale.ROOT);
            if (q.isEmpty() || name.contains(q) || f.mobile.contains(q)) {
                found.add(f);
            }
        }
        JsonArray array = new JsonArray();
        for (Model.User f : page(found, r)) {
            array.add(farmer(f));
        }
        JsonObject result = new JsonObject();
        result.add("farmers", array);
        return list(result);
    }

    private JsonObject viewFarmers(Req r) {
        Model.User u = user(r);
        Model.Drain d = mainDrain(integer(r.obj, "drain_id"));
        if (d == null) {
            return fail(400, M_FORM);
        }
        if (!m.can(u, "view_users", d.id)) {
            return fail(403, M_DENIED);
        }
        Set<Integer> ids = m.drainAndSubs(d.id);
        JsonArray array = new JsonArray();
        for (Model.User f : page(farmersOf(d.id), r)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(f.id));
            o.addProperty("user_id", String.valueOf(f.id));
            JsonObject info = new JsonObject();
            info.addProperty("id", String.valueOf(f.id));
            info.addProperty("user_id", String.valueOf(f.id));
            info.addProperty("mobile", f.mobile);
            if (f.name != null) {
                JsonObject p = new JsonObject();
                p.addProperty("name", f.name);
                put(p, "village", f.village);
                info.add("profile_info", p);
            }
            o.add("user_info", info);
            JsonArray sluices = new JsonArray();
            Set<Integer> seen = new LinkedHashSet<>();
            for (Model.Info i : m.infos) {
                if (i.userId == f.id && ids.contains(i.drainId) && i.sluiceId != null && seen.add(i.sluiceId)) {
                    sluices.add(sluice(m.sluices.get(i.sluiceId)));
                }
            }
            o.add("sluices", sluices);
            array.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("farmers", array);
        return list(result);
    }

    private static <T> List<T> page(List<T> list, Req r) {
        Integer page = integer(r.obj, "page");
        int from = Math.max(0, page == null ? 0 : page) * PAGE_SIZE;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    // ================================================================ dams and rainfall

    private JsonObject dams(Req r, boolean forEntry) {
        if (forEntry) {
            Model.User u = user(r);
            if (!m.can(u, "manage_dams_levels", null)) {
                return fail(403, M_DENIED);
            }
        }
        JsonArray dams = new JsonArray();
        for (Model.Place p : m.dams.values()) {
            dams.add(place(p));
        }
        JsonArray places = new JsonArray();
        for (Model.Place p : m.rainfallPlaces.values()) {
            places.add(place(p));
        }
        JsonObject result = new JsonObject();
        result.add("dams", dams);
        result.add("rainfall_places", places);
        return list(result);
    }

    private JsonObject levels(Req r, java.util.Map<Integer, Model.Place> places) {
        Integer id = integer(r.obj, "id");
        Model.Place p = id == null ? null : places.get(id);
        if (p == null) {
            return fail(404, M_NOT_FOUND);
        }
        JsonArray array = new JsonArray();
        for (Model.Level l : Model.newestFirst(p)) {
            array.add(level(p, l));
        }
        JsonObject result = new JsonObject();
        result.add("levels", array);
        return list(result);
    }

    private JsonObject saveLevel(Req r, java.util.Map<Integer, Model.Place> places, boolean update) {
        Model.User u = user(r);
        if (!m.can(u, "manage_dams_levels", null)) {
            return fail(403, M_DENIED);
        }
        boolean dam = places == m.dams;
        Integer placeId = integer(r.body, dam ? "dam_id" : "rainfall_place_id");
        Model.Place p = placeId == null ? null : places.get(placeId);
        String date = trimmed(r.body, "date");
        LocalDate day = Model.parseDay(date);
        if (p == null || day == null) {
            return fail(400, M_FORM);
        }
        String inflow = trimmed(r.body, "inflow");
        String outflow = trimmed(r.body, "outflow");
        String levelFt = trimmed(r.body, "level_ft");
        String rainfall = trimmed(r.body, "rainfall_level");
        if (dam ? !(nonNegative(inflow) && nonNegative(outflow) && nonNegative(levelFt)) : !nonNegative(rainfall)) {
            return fail(400, M_FORM);
        }
        Model.Level l;
        if (update) {
            Model.Place[] owner = new Model.Place[1];
            Integer id = integer(r.body, "id");
            l = id == null ? null : m.findLevel(places, id, owner);
            if (l == null) {
                return fail(404, M_NOT_FOUND);
            }
            if (owner[0] != p) {
                owner[0].levels.remove(l);
                p.levels.add(l);
            }
        } else {
            l = new Model.Level();
            l.id = m.newId();
            p.levels.add(l);
        }
        l.date = day.format(Model.DAY);
        l.day = day;
        l.updatedAt = l.date;
        if (dam) {
            l.inflow = inflow;
            l.outflow = outflow;
            l.levelFt = levelFt;
        } else {
            l.rainfall = rainfall;
        }
        JsonObject result = new JsonObject();
        result.add("levels", one(level(p, l)));
        return ok(M_SAVED, result);
    }

    private JsonObject deleteLevel(Req r, java.util.Map<Integer, Model.Place> places) {
        Model.User u = user(r);
        if (!m.can(u, "manage_dams_levels", null)) {
            return fail(403, M_DENIED);
        }
        Integer id = integer(r.obj, "id");
        Model.Place[] owner = new Model.Place[1];
        Model.Level l = id == null ? null : m.findLevel(places, id, owner);
        if (l == null) {
            return fail(404, M_NOT_FOUND);
        }
        owner[0].levels.remove(l);
        return ok(M_DELETED, new JsonObject());
    }

    private JsonObject sendDamsNotification(Req r) {
        Model.User u = user(r);
        if (!m.can(u, "send_dams_notification", null)) {
            return fail(403, M_DENIED);
        }
        StringBuilder body = new StringBuilder();
        for (Model.Place p : m.dams.values()) {
            List<Model.Level> levels = Model.newestFirst(p);
            if (levels.isEmpty()) {
                continue;
            }
            Model.Level l = levels.get(0);
            if (body.length() > 0) {
                body.append(", ");
            }
            body.append(p.name).append(" ").append(l.levelFt).append("/").append(p.capacityFeet).append(" அடி");
        }
        outbox.push("all", "dams", "அணைகளின் நீர் மட்டம்", body.toString(), null);
        return ok(M_SENT, new JsonObject());
    }

    // ================================================================ shapes

    private JsonObject user(Model.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("api_token", u.token);
        return o;
    }

    /**
     * Flattened [{role, drain_id}]. The app hands over association management only by granting
     * "association_administrators" and shows its association screens only for "manage_association",
     * so that grant also reads as "manage_association" on the same drain (derived, never stored).
     */
    private JsonArray roles(Model.User u) {
        JsonArray array = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Model.Grant g : m.grants) {
            if (g.userId == u.id) {
                addRole(array, seen, g.role, g.drainId);
                if (g.role.equals("association_administrators")) {
                    addRole(array, seen, "manage_association", g.drainId);
                }
            }
        }
        return array;
    }

    private static void addRole(JsonArray array, Set<String> seen, String role, int drainId) {
        if (seen.add(role + "@" + drainId)) {
            JsonObject o = new JsonObject();
            o.addProperty("role", role);
            o.addProperty("drain_id", String.valueOf(drainId));
            array.add(o);
        }
    }

    private static JsonObject shallow(Model.Drain d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(d.id));
        o.addProperty("name", d.name);
        return o;
    }

    /** {id, name, sub_drains[{id, name}], parent_drain{id, name, sub_drains}} */
    private static JsonObject drain(Model.Drain d) {
        JsonObject o = shallow(d);
        o.add("sub_drains", subs(d));
        if (d.parent != null) {
            JsonObject parent = shallow(d.parent);
            parent.add("sub_drains", subs(d.parent));
            o.add("parent_drain", parent);
        }
        return o;
    }

    private static JsonArray subs(Model.Drain d) {
        JsonArray array = new JsonArray();
        for (Model.Drain s : d.subs) {
            array.add(shallow(s));
        }
        return array;
    }

    private static JsonObject sluice(Model.Sluice s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("name", s.name);
        put(o, "zone", s.zone);
        o.addProperty("drain_id", String.valueOf(s.drainId));
        return o;
    }

    private static JsonObject village(Model.Village v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(v.id));
        o.addProperty("name", v.name);
        return o;
    }

    private JsonObject info(Model.Info i) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(i.id));
        o.addProperty("drain_id", String.valueOf(i.drainId));
        o.addProperty("acres", i.acres);
        o.add("drain_info", drain(m.drains.get(i.drainId)));
        if (i.sluiceId != null && m.sluices.containsKey(i.sluiceId)) {
            o.add("sluice_info", sluice(m.sluices.get(i.sluiceId)));
        }
        if (m.villages.containsKey(i.villageId)) {
            o.add("village_info", village(m.villages.get(i.villageId)));
        }
        o.addProperty("itemType", 0);
        return o;
    }

    /** A user as a Farmer: {id, user_id, name, village, mobile}; the name falls back to the mobile. */
    private static JsonObject farmer(Model.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("user_id", String.valueOf(u.id));
        o.addProperty("name", u.name != null ? u.name : u.mobile);
        put(o, "village", u.village);
        o.addProperty("mobile", u.mobile);
        return o;
    }

    private JsonObject member(Model.Member mem) {
        JsonObject o = new JsonObject();
        o.addProperty("id", mem.id);
        o.addProperty("type", 0);
        o.addProperty("posting", mem.posting);
        o.addProperty("user_id", String.valueOf(mem.userId));
        o.addProperty("drain_id", String.valueOf(mem.drainId));
        o.add("drain_info", drain(m.drains.get(mem.drainId)));
        Model.User f = m.users.get(mem.userId);
        if (f != null) {
            o.add("farmer_info", farmer(f));
        }
        return o;
    }

    private static JsonObject place(Model.Place p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("name", p.name);
        o.addProperty("type", p.kind);
        put(o, "capacity_feet", p.capacityFeet);
        List<Model.Level> levels = Model.newestFirst(p);
        if (!levels.isEmpty()) {
            o.add("currentlevel", level(p, levels.get(0)));
        }
        return o;
    }

    private static JsonObject level(Model.Place p, Model.Level l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(l.id));
        o.addProperty("type", p.kind);
        put(o, "date", l.date);
        put(o, "updated_at", l.updatedAt);
        put(o, "inflow", l.inflow);
        put(o, "outflow", l.outflow);
        put(o, "level_ft", l.levelFt);
        put(o, "rainfall_level", l.rainfall);
        JsonObject info = new JsonObject();
        info.addProperty("id", String.valueOf(p.id));
        info.addProperty("name", p.name);
        info.addProperty("type", p.kind);
        put(info, "capacity_feet", p.capacityFeet);
        o.add("dam_info", info);
        o.add("currentleveldatas", l.datas.deepCopy());
        return o;
    }

    // ================================================================ envelope and fields

    /** A list answer: {error: null, result: {status: 200, ...}}. */
    private static JsonObject list(JsonObject result) {
        result.addProperty("status", 200);
        JsonObject o = new JsonObject();
        o.add("error", JsonNull.INSTANCE);
        o.add("result", result);
        return o;
    }

    private static JsonObject ok(String message, JsonObject result) {
        return ok(message, result, 200);
    }

    private static JsonObject ok(String message, JsonObject result, int status) {
        result.addProperty("status", status);
        result.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", JsonNull.INSTANCE);
        o.addProperty("message", message);
        o.add("result", result);
        return o;
    }

    /** A failure: the message both as "error" and "message" (some screens toast one, some the other). */
    static JsonObject fail(int status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        o.addProperty("message", message);
        o.add("result", result);
        return o;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private Model.Drain mainDrain(Integer id) {
        Model.Drain d = id == null ? null : m.drains.get(id);
        return d == null ? null : d.main();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String trimmed(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    private static Integer integer(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double number(String s) {
        if (s == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean nonNegative(String s) {
        Double d = number(s);
        return d != null && d >= 0;
    }

    /** A 10-digit Indian mobile number (spaces, dashes and a +91 or 0 prefix dropped), or null. */
    static String mobile(String s) {
        if (s == null) {
            return null;
        }
        String digits = s.replaceAll("[\\s-]", "");
        if (digits.startsWith("+91")) {
            digits = digits.substring(3);
        } else if (digits.length() == 12 && digits.startsWith("91")) {
            digits = digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return digits.matches("[6-9]\\d{9}") ? digits : null;
    }
}
