/*
 * Stand-in for the station's API server (ap.drasato.co.jp, www.drasato.co.jp), which cannot be had
 * here. Not part of the app: it answers the endpoints the app calls, from a data folder, on
 * 127.0.0.1 (StationUrlHandler sends the app's https URLs here).
 *
 * Data folder (read at each request, so a test may rewrite a file between requests):
 *   static/<url path>         served as is at that path, either host: static/api/version_info_android.json,
 *                             static/api/uploads/news/news10.json, .../information/information_top.json,
 *                             .../osusume/osusume.json, images (uploads/ad/, uploads/info_msg/, the radar
 *                             image of the www host ...)
 *   ad.json info_msg.json top_program.json youtube.json splash.json city.json pref.json
 *   program_message.json program_movie.json emerge_event.json
 *                             the answer of their endpoint as is (table FILES); youtube.json also gives
 *                             uploads/youtube/status.json {is_live, start_date}
 *   information.json          [{id, title, date "yyyy-MM-dd HH:mm:ss"}]: get_count.php?date= counts the newer ones
 *   weather/<citycode>.json   get_weather_data2.php?citycode=
 *   free_slide.json           {"<slide_num>": {title, url}}
 *   prize/<id>.json           get_prize.php?id= as is; get_prize_check.php takes hook_url, page_flg,
 *                             use_koukoku, koukoku_timing from it
 *   coupon.json               [{code, title, start_date, end_date}]: check_exist.php is true while one is open
 *   pedometer.json            {detail_log_days}: above 0, add_daily_step asks for the detail log of that many days
 *   status/<url path>         a status number (e.g. 503): that path is answered with it and no body
 *   received/<endpoint>/NNNN.json   written here, one per POST: method, path, query, fields (form or
 *                             multipart fields), json (raw JSON body, the JSON text of an uploaded part, or
 *                             the token's "data"), files (saved beside it as NNNN_<part>_<name>) and answer.
 *                             NNNN is the id issued (detail, recordId); reg_user records hold the
 *                             user_id/user_key issued to each device.
 */
package apistandin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server that answers the app's GET endpoints from files in the data folder and
 * checks its POSTs against the records of earlier POSTs. handle turns each exchange into a Request
 * and hands it to get or post; a null answer falls through to a file under static/. Each answered
 * POST is written under received/ as a numbered record. Those records are what a test reads, and
 * they are also the state that later requests check: issued users, prize entries and message ids.
 */
public class ApiStandIn {

    /**
     * System property with the bound port. Because it exists, start knows the server already runs
     * in this JVM.
     */
    public static final String PORT_PROPERTY = "apistandin.port";
    /**
     * System property with the data folder's absolute path. dir() reads it on every call, so a
     * later start call moves a running server to a new folder.
     */
    public static final String DATA_PROPERTY = "apistandin.data";

    /** GET endpoints answered with a data file as it is. */
    private static final Map<String, String> FILES = Map.of(
            "/api/interface/ad/get_list.php", "ad.json",
            "/api/interface/info_msg/get_list2.php", "info_msg.json",
            "/api/interface/program/get_top_program.php", "top_program.json",
            "/api/interface/youtube/get_youtube_list2.php", "youtube.json",
            "/api/public_html/interface/splash/get_splash_list.php", "splash.json",
            "/api/interface/get_city_list.php", "city.json",
            "/api/interface/get_pref_list.php", "pref.json",
            "/api/interface/msg/get_program_list2.php", "program_message.json",
            "/api/interface/contribution/get_program_list2.php", "program_movie.json",
            "/api/public_html/interface/emerge_event/get_event.php", "emerge_event.json");

    /**
     * Every field has a fixed width, running from year down to second, so plain string comparison
     * puts such dates in time order; get_count and check_exist rely on this.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * isNumber uses this to accept only digit strings before an id is joined into a file name such
     * as prize/<id>.json, so a value like "../x" or "" never names a file.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    // slot letter + issued id, e.g. .../cache/a12.jpg (MessageActivity, MovieActivity)
    private static final Pattern MEDIA_NAME = Pattern.compile("[abc](\\d+)\\.[^.]*");

    /**
     * Starts the server once per JVM (Robolectric may load this class in several class loaders, so
     * the state is the System properties). Every call points the server at dataDir.
     */
    public static synchronized void start(File dataDir) throws IOException {
        // Set before the started check, so a repeat call made while the server is up still
        // switches the data folder.
        System.setProperty(DATA_PROPERTY, dataDir.getAbsolutePath());
        // The port property is set only after a successful bind, so a failed start leaves it unset
        // and the next call tries again.
        if (System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        // created from a daemon thread, so the server's threads do not keep the test JVM alive
        final HttpServer[] server = new HttpServer[1];
        // Single-element arrays let the lambda pass the server or its exception back to this
        // thread; join() makes those writes visible here.
        final IOException[] failure = new IOException[1];
        Thread t = new Thread(() -> {
            try {
                // Port 0 asks the OS for any free port; the real port is read back from the bound
                // address below.
                server[0] = serve(0);
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            // Waits for the bind to finish, so the port is known before start returns.
            t.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        // The port is published only after the server is bound and running, so the started flag
        // never points at a dead port.
        System.setProperty(PORT_PROPERTY, String.valueOf(server[0].getAddress().getPort()));
        StationUrlHandler.install();
    }

    /** Standalone: java apistandin.ApiStandIn &lt;data dir&gt; &lt;port&gt; */
    public static void main(String[] args) throws IOException {
        System.setProperty(DATA_PROPERTY, new File(args[0]).getAbsolutePath());
        HttpServer server = serve(Integer.parseInt(args[1]));
        System.out.println("apistandin: " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static HttpServer serve(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiStandIn::handle);
        // Each request runs on a pool thread, so requests may overlap; handle serializes the POST
        // bookkeeping on the class lock.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apistandin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // ---- request ----

    static final class Part {
        /**
         * The form field name of the part.
         */
        String name;
        /**
         * Null for a plain form field; otherwise the filename the client sent, which may include a
         * path.
         */
        String filename;
        /**
         * The raw bytes between the part's blank line and the CRLF before the next boundary.
         */
        byte[] data;
    }

    static final class Request {
        String method;
        String path;
        /**
         * Drawn by nextNumber before post runs, so an answer can carry it as detail or recordId.
         */
        int number;                                  // record number of a POST
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> fields = new LinkedHashMap<>();
        /**
         * The parsed JSON body, the JSON text of an uploaded part, or, for reg_android_token, the
         * parsed data field. Null when there is none.
         */
        JsonElement json;
        final List<Part> files = new ArrayList<>();

        /** A value from the form fields, the JSON body or the query. */
        String get(String key) {
            // Form fields win over the JSON body, which wins over the query. For example, with
            // ?id=3 in the URL and id=5 in the form, get("id") gives "5". A field that is present
            // but empty still wins.
            if (fields.containsKey(key)) {
                return fields.get(key);
            }
            // str gives null for a JSON array or a missing body, so the lookup then goes on to the
            // query.
            String v = str(json, key);
            return v != null ? v : query.get(key);
        }
    }

    /**
     * Order for every exchange: check for a status override, then parse and record a POST or look
     * up a GET, then fall back to a static file. Any exception becomes a 500 carrying the
     * exception text, and the exchange is closed in every case.
     */
    private static void handle(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            // The raw query keeps its percent-encoding, so parseForm decodes each name and value
            // only after splitting on & and =; an encoded & inside a value does not split it.
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            // A file status/<path> overrides that path for both GET and POST, before the body is
            // read. For example, status/api/interface/ad/get_list.php holding 503 answers 503 with
            // no body. Text that is not an integer makes parseInt throw, which gives a 500.
            String status = text("status" + r.path);
            if (status != null) {
                send(ex, Integer.parseInt(status.trim()), "text/plain", new byte[0]);
                return;
            }
            Object answer;
            if ("POST".equals(r.method)) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    // The boundary is taken as the rest of the Content-Type value after
                    // "boundary=".
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
                } else {
                    String text = new String(body, StandardCharsets.UTF_8);
                    // A body that parses as a JSON object or array becomes json; any other body is
                    // read as form-encoded fields.
                    r.json = parseJson(text);
                    if (r.json == null) {
                        parseForm(text, r.fields);
                    }
                }
                // Drawing the number, checking earlier records and writing the new record happen
                // as one step under the class lock. Two POSTs to the same endpoint therefore never
                // get the same number, and each check sees every earlier record. start holds the
                // same lock.
                synchronized (ApiStandIn.class) {
                    // The endpoint is the last path segment without .php; for example,
                    // .../user/reg_user.php gives reg_user, its folder under received/.
                    String endpoint = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".php", "");
                    r.number = nextNumber(endpoint);
                    answer = post(r);
                    // Only paths that post knows are recorded; any other POST falls through to a
                    // static file, as a GET would.
                    if (answer != null) {
                        record(endpoint, r, answer);
                    }
                }
            } else {
                answer = get(r);
            }
            if (answer != null) {
                // A String read from a data file goes out unchanged; a JsonElement goes out as
                // compact JSON.
                send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // Reached when no endpoint matched, or when an endpoint's data file is missing.
                sendStatic(ex, r.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", ("Internal Server Error: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- what the station publishes ----

    /** The answer of a GET endpoint, or null to serve static/&lt;path&gt;. */
    private static Object get(Request r) throws IOException {
        // text gives null for a missing file, so a FILES path without its data file is looked up
        // under static/ and otherwise gets 404.
        String file = FILES.get(r.path);
        if (file != null) {
            return text(file);
        }
        switch (r.path) {
            case "/api/interface/information/get_count.php": {
                // 未読件数: items newer than ?date= (all without a valid date)
                String date = r.get("date");
                // A date that is missing or not exactly in the form digits-dash-digits-dash-digits
                // space digits-colon-digits-colon-digits counts every item. A valid date counts
                // only the items whose date sorts later as text, and items without a date are
                // never counted.
                boolean valid = date != null && date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
                int count = 0;
                // array() turns a missing or non-array file into an empty array, which gives a
                // count of 0.
                for (JsonElement item : array(json("information.json"))) {
                    String d = str(item, "date");
                    if (!valid || (d != null && d.compareTo(date) > 0)) {
                        count++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("count", count);
                return o;
            }
            case "/api/public_html/interface/weather/get_weather_data2.php": {
                String code = r.get("citycode");
                // A missing or non-numeric citycode, or a missing weather file, answers {}.
                JsonElement w = isNumber(code) ? json("weather/" + code + ".json") : null;
                return w != null ? w : new JsonObject();
            }
            case "/api/interface/home_slide/get_free_slide.php": {
                // slide_num is the key into free_slide.json. str gives an object member as its
                // JSON text, so the entry goes out as written; a missing entry or file answers {}.
                String slide = str(json("free_slide.json"), r.get("slide_num"));
                return slide != null ? slide : new JsonObject();
            }
            case "/api/uploads/youtube/status.json": {
                JsonElement yt = json("youtube.json");
                // Without youtube.json this answers null, so the path is served from static/ if
                // that file exists there.
                if (yt == null) {
                    return null;
                }
                JsonObject o = new JsonObject();
                // A member missing from youtube.json is added as JSON null, because Gson stores a
                // null as JsonNull. getAsJsonObject throws, giving a 500, when youtube.json is not
                // an object.
                o.add("is_live", yt.getAsJsonObject().get("is_live"));
                o.add("start_date", yt.getAsJsonObject().get("start_date"));
                return o;
            }
            case "/api/public_html/interface/prize/get_prize.php": {
                // An unknown or non-numeric id answers {}.
                JsonElement prize = prize(r.get("id"));
                return prize != null ? prize : new JsonObject();
            }
            case "/api/public_html/interface/prize/get_prize_check.php": {
                String id = r.get("id");
                String uuid = r.get("uuid");
                JsonElement prize = prize(id);
                boolean sent = false;
                // Tells whether this uuid already has an accepted entry for this prize, by
                // scanning every send_prize_entry record.
                for (JsonObject rec : records("send_prize_entry")) {
                    sent |= entered(rec, id, uuid);
                }
                JsonObject o = new JsonObject();
                o.addProperty("has_sent", sent ? "1" : "0");
                // status is "1" only when the prize file exists and uuid is a user_id that
                // reg_user issued.
                o.addProperty("status", prize != null && device(uuid) != null ? "1" : "0");
                o.addProperty("hook_url", or(str(prize, "hook_url"), ""));
                // Without a prize file the defaults apply. page_flg goes out as a number while the
                // other flags stay strings. A page_flg that is not an integer throws, which gives
                // a 500.
                o.addProperty("page_flg", Integer.parseInt(or(str(prize, "page_flg"), "0")));
                o.addProperty("use_koukoku", or(str(prize, "use_koukoku"), "0"));
                o.addProperty("koukoku_timing", or(str(prize, "koukoku_timing"), "0"));
                return o;
            }
            case "/api/public_html/coupon3/check_exist.php": {
                // A coupon is open when start_date <= now <= end_date, compared as text. A missing
                // start_date becomes "", which sorts before any time; a missing end_date becomes
                // "", so that coupon never counts as open.
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_TIME));
                boolean open = false;
                for (JsonElement c : array(json("coupon.json"))) {
                    open |= or(str(c, "start_date"), "").compareTo(now) <= 0 && or(str(c, "end_date"), "").compareTo(now) >= 0;
                }
                JsonObject o = new JsonObject();
                o.addProperty("result", open);
                return o;
            }
            default:
                return null;
        }
    }

    // ---- what the app sends ----

    /** The answer of a POST endpoint, or null when the path takes no POST. */
    private static Object post(Request r) throws IOException {
        // The number that handle drew for this endpoint. It also names the record file
        // (zero-padded), so an id sent back as detail or recordId points at
        // received/<endpoint>/NNNN.json.
        String issued = String.valueOf(r.number);
        switch (r.path) {
            case "/api/interface/user/reg_user.php": {
                // 端末登録: a user_id and user_key per device
                JsonObject o = code("0");
                // Each call issues a fresh pair, with no check for repeats, so a device that
                // registers twice becomes two users. device() finds a pair later through the
                // answer stored in its record.
                o.addProperty("user_id", UUID.randomUUID().toString());
                // user_key is a random UUID with its dashes removed.
                o.addProperty("user_key", UUID.randomUUID().toString().replace("-", ""));
                return o;
            }
            case "/api/interface/user/upd_user.php":
                // "0" only when user_id was issued and the key matches the one issued with it.
                return code(knownUser(r.get("user_id"), r.get("user_key")) ? "0" : "1");
            case "/api/interface/user/reg_android_token.php": {
                // The token arrives as JSON text in the data field and replaces json before the
                // check. The recorded json is therefore the parsed token. user_id and user_key are
                // then looked up in the form fields, then the parsed data, then the query. A data
                // value that is not a JSON object or array leaves json null, which answers "1".
                r.json = parseJson(r.get("data"));
                boolean ok = knownUser(r.get("user_id"), r.get("user_key")) && str(r.json, "token") != null;
                return code(ok ? "0" : "1");
            }
            case "/api/interface/msg/send_msg.php": {
                // {programId, real_name, name, comment, zip, ..., use_pic, mailaddress, tel, ...}
                JsonObject program = find(json("program_message.json"), "sys_program_id", r.get("programId"));
                // Each msg_require_*_flg of "1" makes its field required, and the photo flag
                // instead requires use_pic "1". A failure answers "1" without detail, but that
                // answer is still recorded. Its code is not "0", so mediaOf rejects uploads that
                // point at it.
                boolean ok = program != null && !blank(r.get("comment"))
                        && required(r, program, "msg_require_mail_flg", "mailaddress")
                        && required(r, program, "msg_require_tel_flg", "tel")
                        && required(r, program, "msg_require_name_flg", "real_name")
                        && required(r, program, "msg_require_nickname_flg", "name")
                        && required(r, program, "msg_require_zip_flg", "zip")
                        && (!"1".equals(str(program, "msg_require_photo_flg")) || "1".equals(r.get("use_pic")));
                JsonObject o = code(ok ? "0" : "1");
                if (ok) {
                    o.addProperty("detail", issued);
                }
                return o;
            }
            case "/api/interface/contribution/send_contribution.php": {
                // {pg_id, prefcode, citycode, townname, name, sex, age, mailaddress, tel, comment, shootdate, exif..}
                JsonObject program = find(json("program_movie.json"), "sys_program_id", r.get("pg_id"));
                // Same checks as send_msg, against the mv_require_*_flg flags of
                // program_movie.json. The answer is wrapped in a one-element array, and accepted()
                // unwraps it.
                boolean ok = program != null
                        && required(r, program, "mv_require_mail_flg", "mailaddress")
                        && required(r, program, "mv_require_tel_flg", "tel")
                        && required(r, program, "mv_require_name_flg", "name")
                        && required(r, program, "mv_require_age_flg", "age");
                JsonObject o = code(ok ? "0" : "1");
                if (ok) {
                    o.addProperty("recordId", issued);
                }
                return list(o);
            }
            case "/api/interface/msg/upload_msg_pic3.php":
                // A picture upload passes only when its file name points at an accepted send_msg
                // record.
                return list(code(mediaOf(r, "send_msg") ? "0" : "1"));
            case "/api/interface/contribution/upload_contribution_mov3.php":
                // A movie upload passes only when its file name points at an accepted
                // send_contribution record.
                return list(code(mediaOf(r, "send_contribution") ? "0" : "1"));
            case "/api/public_html/interface/prize/send_prize_entry.php": {
                // 懸賞応募: prize id and user uuid, once per user and prize
                String id = r.get("id");
                String uuid = r.get("uuid");
                // ok starts true only for a known prize and a registered uuid. An earlier accepted
                // entry by the same pair turns it false, so a second entry answers "1". A rejected
                // entry is recorded but not accepted, so it does not block a later try.
                boolean ok = prize(id) != null && device(uuid) != null;
                for (JsonObject rec : records("send_prize_entry")) {
                    ok &= !entered(rec, id, uuid);
                }
                JsonObject o = code(ok ? "0" : "1");
                if (ok) {
                    o.addProperty("detail", issued);
                }
                return o;
            }
            case "/api/public_html/interface/prize/upload_prize_pic3.php": {
                boolean ok = false;
                // Any file part with data is enough; part names and file names are not checked.
                for (Part p : r.files) {
                    ok |= p.data.length > 0;
                }
                return list(code(ok ? "0" : "1"));
            }
            case "/api/interface/pedometer/add_daily_step.php":
            case "/api/interface/pedometer/detail_step_log.php": {
                // {uuid, daily_steps: {yyyyMMdd or timestamp: steps}}
                JsonObject o = new JsonObject();
                // The body must be a JSON object whose daily_steps is an object, else the answer
                // is -1. The step values themselves are not read.
                if (!(r.json instanceof JsonObject) || !(r.json.getAsJsonObject().get("daily_steps") instanceof JsonObject)) {
                    o.addProperty("result", "-1");
                } else if (device(r.get("uuid")) == null) {
                    o.addProperty("result", "-4");               // ユーザが削除されている
                } else {
                    o.addProperty("result", "1");
                    if (r.path.endsWith("add_daily_step.php")) {
                        // Only add_daily_step asks for the detail log. A missing pedometer.json or
                        // member gives 0 and isNeedDetail "0"; detail_log_days 7 gives
                        // isNeedDetail "1" and detailLogDays 7.
                        int days = Integer.parseInt(or(str(json("pedometer.json"), "detail_log_days"), "0"));
                        o.addProperty("isNeedDetail", days > 0 ? "1" : "0");
                        o.addProperty("detailLogDays", days);
                    }
                }
                return o;
            }
            default:
                return null;
        }
    }

    /** A file part named picture or movie whose name carries an id issued by endpoint. */
    private static boolean mediaOf(Request r, String endpoint) throws IOException {
        for (Part p : r.files) {
            // Only the last path segment of the file name is matched. For example,
            // .../cache/a12.jpg gives 12, which is read as received/<endpoint>/0012.json.
            Matcher m = MEDIA_NAME.matcher(new File(p.filename).getName());
            // The first part that is a picture or movie, has data and has a matching name decides
            // the result; later parts are not looked at.
            if (("picture".equals(p.name) || "movie".equals(p.name)) && p.data.length > 0 && m.matches()) {
                JsonElement rec = json("received/" + endpoint + "/" + String.format("%04d", Integer.parseInt(m.group(1))) + ".json");
                return rec != null && accepted(rec.getAsJsonObject());
            }
        }
        return false;
    }

    private static boolean required(Request r, JsonObject program, String flag, String field) {
        // True when the program does not flag the field with "1", or when the request carries a
        // non-blank value for it.
        return !"1".equals(str(program, flag)) || !blank(r.get(field));
    }

    private static boolean knownUser(String userId, String userKey) throws IOException {
        JsonObject d = device(userId);
        // A null userKey, or a user_id that was never issued, gives false.
        return d != null && str(d, "user_key").equals(userKey);
    }

    /** The answer that issued userId at reg_user, or null. */
    private static JsonObject device(String userId) throws IOException {
        // Records are scanned in number order and the first with this user_id wins. The method
        // returns the issued answer, not the request.
        for (JsonObject rec : records("reg_user")) {
            JsonObject answer = rec.getAsJsonObject("answer");
            if (userId != null && userId.equals(str(answer, "user_id"))) {
                return answer;
            }
        }
        return null;
    }

    private static JsonElement prize(String id) throws IOException {
        // Only a digit id is joined into the path; anything else gives null.
        return isNumber(id) ? json("prize/" + id + ".json") : null;
    }

    // ---- received/ ----

    private static int nextNumber(String endpoint) {
        // Numbering goes on from the highest NNNN.json in the folder, so files a test deletes or
        // adds move the next id. A missing or empty folder starts at 1, and file copies such as
        // 0003_picture_x.jpg do not match.
        String[] names = dir("received/" + endpoint).list();
        int max = 0;
        for (String n : names == null ? new String[0] : names) {
            if (n.matches("\\d+\\.json")) {
                max = Math.max(max, Integer.parseInt(n.substring(0, n.length() - 5)));
            }
        }
        return max + 1;
    }

    private static void record(String endpoint, Request r, Object answer) throws IOException {
        File dir = dir("received/" + endpoint);
        dir.mkdirs();
        // Padded to four digits; from 10000 on the name has five digits, which the \d+ patterns
        // still match.
        String nnnn = String.format("%04d", r.number);
        JsonObject rec = new JsonObject();
        rec.addProperty("method", r.method);
        rec.addProperty("path", r.path);
        rec.add("query", toJson(r.query));
        rec.add("fields", toJson(r.fields));
        rec.add("json", r.json);
        JsonArray files = new JsonArray();
        for (Part p : r.files) {
            // The saved name is the record number, the part name and the file's last path segment,
            // with every character outside A-Z a-z 0-9 . _ - replaced by _. For example, part
            // picture of record 5 named "my pic.jpg" gives 0005_picture_my_pic.jpg.
            String saved = nnnn + "_" + p.name + "_" + new File(p.filename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(dir, saved).toPath(), p.data);
            JsonObject f = new JsonObject();
            f.addProperty("name", p.name);
            f.addProperty("filename", p.filename);
            f.addProperty("saved", saved);
            f.addProperty("size", p.data.length);
            files.add(f);
        }
        rec.add("files", files);
        // The cast holds because post builds only Gson values.
        rec.add("answer", (JsonElement) answer);
        Files.writeString(new File(dir, nnnn + ".json").toPath(),
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create().toJson(rec));
    }

    private static List<JsonObject> records(String endpoint) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        String[] names = dir("received/" + endpoint).list();
        if (names != null) {
            // Zero padding makes the name order the number order, up to 9999.
            Arrays.sort(names);
            for (String n : names) {
                if (n.matches("\\d+\\.json")) {
                    // A matching file that is not a JSON object throws here, which gives a 500.
                    list.add(json("received/" + endpoint + "/" + n).getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** A send_prize_entry record that entered user uuid for prize id. */
    private static boolean entered(JsonObject rec, String id, String uuid) {
        // Both id and uuid must equal the recorded request's values, and the recorded answer must
        // carry code "0".
        return id != null && id.equals(value(rec, "id")) && uuid != null && uuid.equals(value(rec, "uuid")) && accepted(rec);
    }

    /** A request value of a record (fields, then json). */
    private static String value(JsonObject rec, String key) {
        // Looks in the fields, then the json, like Request.get, but does not consult the recorded
        // query.
        String v = str(rec.get("fields"), key);
        return v != null ? v : str(rec.get("json"), key);
    }

    private static boolean accepted(JsonObject rec) {
        JsonElement answer = rec.get("answer");
        // Array answers, from uploads and contributions, are judged by their first element.
        if (answer instanceof JsonArray && ((JsonArray) answer).size() > 0) {
            answer = ((JsonArray) answer).get(0);
        }
        return "0".equals(str(answer, "responseCode"));
    }

    // ---- data folder ----

    private static File dir(String relative) {
        // The property is read on each call, so a folder set by start applies from the next
        // request on.
        return new File(System.getProperty(DATA_PROPERTY), relative);
    }

    private static String text(String relative) throws IOException {
        File f = dir(relative);
        // A missing file, or a directory, gives null, which callers treat as no data.
        // Files.readString reads UTF-8.
        return f.isFile() ? Files.readString(f.toPath()) : null;
    }

    private static JsonElement json(String relative) throws IOException {
        String t = text(relative);
        // A file that is not valid JSON makes the parser throw, which gives a 500.
        return t == null ? null : JsonParser.parseString(t);
    }

    private static void sendStatic(HttpExchange ex, String path) throws IOException {
        Path root = dir("static").toPath().normalize();
        // Leading slashes are stripped so the path resolves under static/. After normalizing, a
        // path whose .. steps leave static/ answers 404, like a missing file.
        Path f = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getFileName().toString();
        // Images go out as octet-stream: the JDK's URL.getContent() turns image/* into an
        // ImageProducer, where Android returns the stream the app casts to (MainActivity thumbs).
        String type = name.endsWith(".json") ? "application/json; charset=UTF-8"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For this HttpServer, length -1 means no body and 0 would mean a chunked body, so an
        // empty body is sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- parsing ----

    /** application/x-www-form-urlencoded as PHP reads it; the app sends values unencoded. */
    private static void parseForm(String s, Map<String, String> into) {
        // A null query or body adds nothing.
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // A pair without = gives its key with an empty value, and a repeated key keeps the
                // last value.
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns + into a space. A malformed percent sequence, such as a bare % in
            // an unencoded value, throws, and the text is then kept as it is.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Parts without a file name are fields; a file part holding a JSON object (CT) is also the json. */
    private static void parseMultipart(byte[] body, String boundary, Request r) {
        // A delimiter is CRLF, then --, then the boundary. The first boundary may open the body
        // with no CRLF before it, so the first search leaves out the leading two bytes.
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            // start lands just past the boundary, where -- marks the closing delimiter. With
            // boundary X and a body starting --X CRLF, pos is 0 and start is 3 (at the CR); adding
            // 2 reaches the part headers.
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A part with no blank line before the next delimiter ends parsing; the parts read so
            // far are kept.
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            // name= must start the headers or follow ; or whitespace, so the name is not taken
            // from filename="...".
            p.name = group(headers, "(?:^|[;\\s])name=\"([^\"]*)\"");
            p.filename = group(headers, "filename=\"([^\"]*)\"");
            p.data = Arrays.copyOfRange(body, headerEnd + 4, next);
            String text = new String(p.data, StandardCharsets.UTF_8);
            if (p.filename == null) {
                r.fields.put(p.name, text);
            } else {
                r.files.add(p);
                // Only file parts can set json, and the last JSON file part wins; plain fields
                // always stay text.
                if (text.trim().startsWith("{")) {
                    r.json = parseJson(text);
                }
            }
            // next+2 skips the CRLF, so pos points at --boundary as it did after the first search,
            // and start is computed the same way.
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /** A JSON object or array, else null. */
    private static JsonElement parseJson(String text) {
        // Only text that starts with { or [ after trimming is parsed, and a parse error gives
        // null, so handle falls back to form fields.
        if (text == null || !(text.trim().startsWith("{") || text.trim().startsWith("["))) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- JSON helpers ----

    /** A member as text (strings unquoted, other values as JSON), or null. */
    static String str(JsonElement o, String key) {
        if (!(o instanceof JsonObject) || key == null) {
            return null;
        }
        JsonElement v = o.getAsJsonObject().get(key);
        if (v == null || v.isJsonNull()) {
            return null;
        }
        // Strings come back unquoted, numbers and booleans as their text (1 gives "1"), and
        // objects and arrays as JSON text.
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static JsonArray array(JsonElement e) {
        // A null or non-array value becomes an empty array, so callers loop without a null check.
        return e instanceof JsonArray ? (JsonArray) e : new JsonArray();
    }

    private static JsonObject find(JsonElement list, String key, String value) {
        for (JsonElement e : array(list)) {
            // The first match wins, and a null value matches nothing. A match is always an object,
            // because str gives null for anything else.
            if (value != null && value.equals(str(e, key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject code(String responseCode) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", responseCode);
        return o;
    }

    private static JsonArray list(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonObject toJson(Map<String, String> map) {
        JsonObject o = new JsonObject();
        // Keys keep the order the LinkedHashMap received them in.
        map.forEach(o::addProperty);
        return o;
    }

    private static boolean isNumber(String s) {
        // Java's \d matches only ASCII digits unless Unicode classes are turned on, which this
        // pattern does not do.
        return s != null && NUMBER.matcher(s).matches();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String or(String s, String otherwise) {
        return s != null ? s : otherwise;
    }
}
