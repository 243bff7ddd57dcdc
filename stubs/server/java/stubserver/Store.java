/*
 * Stand-in for the issue tracker's REST server, written for this project's tests and start (not
 * the real server): the in-memory state (users, projects, issues, filters...), the seed loader,
 * the JSON shapes the app reads, and the write rules of create / edit / transition.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiError;

final class Store {

    static final ZoneId ZONE = ZoneId.systemDefault();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").withZone(ZONE);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE);
    private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)");

    static final class User {
        String name, password, displayName, email;
    }

    static final class Project {
        long id;
        String key, name, description, lead;
        final List<JsonObject> components = new ArrayList<>(), versions = new ArrayList<>(), issueTypes = new ArrayList<>();
        int nextNumber = 1;
    }

    static final class Issue {
        long id, created, updated;
        Long resolved;
        String key, summary, description, environment, duedate, parent, assignee, reporter;
        Project project;
        JsonObject type, priority, status, resolution;
        final List<String> labels = new ArrayList<>();
        final List<JsonObject> components = new ArrayList<>(), versions = new ArrayList<>(), fixVersions = new ArrayList<>();
        final Set<String> watchers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        final List<Worklog> worklogs = new ArrayList<>();
        final List<History> history = new ArrayList<>();
        final JsonObject custom = new JsonObject();
    }

    static final class Comment {
        long id, created, updated;
        String author, updateAuthor, body;
    }

    static final class Worklog {
        long id, started, created, updated, seconds;
        String author, updateAuthor, comment;
    }

    static final class History {
        long id, created;
        String author;
        final List<String[]> items = new ArrayList<>(); // field, fromString, toString
    }

    static final class Attachment {
        long id, created;
        String issue, filename, author, mimeType;
        byte[] data;
    }

    static final class Link {
        long id;
        JsonObject type;
        String inward, outward;
    }

    static final class Filter {
        long id;
        String name, description, jql, owner;
        boolean favourite;
    }

    final String base;
    final long startTime = System.currentTimeMillis();
    final JsonObject serverInfo;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<JsonObject> priorities, statuses, resolutions, issueTypes, linkTypes, customFields;
    final JsonArray workflow;
    final String defaultPriority, initialStatus;
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, Issue> issues = new LinkedHashMap<>();
    final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    final Map<Long, Link> links = new LinkedHashMap<>();
    final Map<Long, Filter> filters = new LinkedHashMap<>();
    private long nextId = 10100;

    Store(String base, String seedJson) {
        this.base = base;
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        serverInfo = seed.getAsJsonObject("serverInfo");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.name = str(o, "name");
            u.password = str(o, "password");
            u.displayName = str(o, "displayName");
            u.email = str(o, "emailAddress");
            users.put(u.name, u);
        }
        priorities = named(seed, "priorities", "priority");
        statuses = named(seed, "statuses", "status");
        resolutions = named(seed, "resolutions", "resolution");
        issueTypes = named(seed, "issueTypes", "issuetype");
        linkTypes = named(seed, "issueLinkTypes", "issueLinkType");
        customFields = named(seed, "customFields", null);
        workflow = seed.getAsJsonArray("workflow");
        defaultPriority = str(seed, "defaultPriority");
        initialStatus = str(seed, "initialStatus");
        for (JsonElement e : seed.getAsJsonArray("projects")) {
            JsonObject o = e.getAsJsonObject();
            Project p = new Project();
            p.id = o.get("id").getAsLong();
            p.key = str(o, "key");
            p.name = str(o, "name");
            p.description = str(o, "description");
            p.lead = str(o, "lead");
            array(o, "components").forEach(c -> p.components.add(withSelf(c.getAsJsonObject(), "component")));
            array(o, "versions").forEach(v -> p.versions.add(withSelf(v.getAsJsonObject(), "version")));
            array(o, "issueTypes").forEach(t -> p.issueTypes.add(find(issueTypes, t.getAsString())));
            projects.put(p.key, p);
        }
        array(seed, "issues").forEach(e -> seedIssue(e.getAsJsonObject()));
        for (JsonElement e : array(seed, "links")) {
            JsonObject o = e.getAsJsonObject();
            addLink(find(linkTypes, str(o, "type")), str(o, "inward"), str(o, "outward"));
        }
        for (JsonElement e : array(seed, "filters")) {
            JsonObject o = e.getAsJsonObject();
            Filter f = new Filter();
            f.id = nextId();
            f.name = str(o, "name");
            f.description = str(o, "description");
            f.jql = str(o, "jql");
            f.owner = str(o, "owner");
            f.favourite = o.get("favourite").getAsBoolean();
            filters.put(f.id, f);
        }
    }

    long nextId() {
        return nextId++;
    }

    String self(String path) {
        return base + "/rest/api/2/" + path;
    }

    /** A named list of the seed; each entry gets its self URL and (but link types) an icon URL. */
    private List<JsonObject> named(JsonObject seed, String name, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject();
            if (kind != null) withSelf(o, kind);
            if (kind != null && !kind.equals("issueLinkType")) o.addProperty("iconUrl", base + "/icons/" + kind + "/" + str(o, "id") + ".png");
            list.add(o);
        }
        return list;
    }

    private JsonObject withSelf(JsonObject o, String kind) {
        o.addProperty("self", self(kind + "/" + str(o, "id")));
        return o;
    }

    private void seedIssue(JsonObject o) {
        Project p = projects.get(str(o, "project"));
        Issue i = new Issue();
        i.id = nextId();
        i.project = p;
        i.key = p.key + "-" + p.nextNumber++;
        i.type = find(issueTypes, str(o, "type"));
        i.summary = str(o, "summary");
        i.description = str(o, "description");
        i.priority = find(priorities, str(o, "priority"));
        i.status = find(statuses, str(o, "status"));
        i.resolution = find(resolutions, str(o, "resolution"));
        i.reporter = str(o, "reporter");
        i.assignee = str(o, "assignee");
        i.parent = str(o, "parent");
        i.created = seedTime(str(o, "created"));
        i.updated = seedTime(str(o, "updated"));
        if (i.resolution != null) i.resolved = i.updated;
        if (o.has("due")) i.duedate = DAY.format(Instant.ofEpochMilli(seedTime(str(o, "due"))));
        array(o, "labels").forEach(l -> i.labels.add(l.getAsString()));
        array(o, "components").forEach(c -> i.components.add(find(p.components, c.getAsString())));
        array(o, "fixVersions").forEach(v -> i.fixVersions.add(find(p.versions, v.getAsString())));
        array(o, "versions").forEach(v -> i.versions.add(find(p.versions, v.getAsString())));
        array(o, "watchers").forEach(w -> i.watchers.add(w.getAsString()));
        if (o.has("custom")) o.getAsJsonObject("custom").entrySet().forEach(e -> i.custom.add(e.getKey(), e.getValue()));
        for (JsonElement e : array(o, "comments")) {
            JsonObject c = e.getAsJsonObject();
            addComment(i, str(c, "author"), str(c, "body"), seedTime(str(c, "created")));
        }
        for (JsonElement e : array(o, "worklogs")) {
            JsonObject w = e.getAsJsonObject();
            long started = seedTime(str(w, "started"));
            addWorklog(i, str(w, "author"), str(w, "comment"), started, parseDuration(str(w, "timeSpent")), started);
        }
        issues.put(i.key, i);
    }

    /** A seed time: relative to the start ("-3d", "2h") or an absolute Jira timestamp. */
    private long seedTime(String s) {
        Long relative = relative(s, startTime);
        return relative != null ? relative : parseTime(s);
    }

    // ---- look-ups ---------------------------------------------------------------------------

    /** The entry of a named list whose id or name (case-insensitive) is the given text, or null. */
    static JsonObject find(List<JsonObject> list, String idOrName) {
        for (JsonObject o : list) {
            if (idOrName != null && (idOrName.equals(str(o, "id")) || idOrName.equalsIgnoreCase(str(o, "name")))) return o;
        }
        return null;
    }

    /** Resolves {"id":..} / {"name":..} / a bare string against a named list. */
    static JsonObject resolve(List<JsonObject> list, JsonElement ref) {
        if (ref == null || ref.isJsonNull()) return null;
        if (ref.isJsonPrimitive()) return find(list, ref.getAsString());
        JsonObject o = ref.getAsJsonObject();
        return find(list, str(o, o.has("id") ? "id" : "name"));
    }

    Issue issue(String keyOrId) {
        if (issues.containsKey(keyOrId)) return issues.get(keyOrId);
        return issues.values().stream().filter(i -> String.valueOf(i.id).equals(keyOrId)).findFirst().orElse(null);
    }

    Issue existingIssue(String keyOrId) {
        Issue i = issue(keyOrId);
        if (i == null) throw ApiError.message(404, "Issue Does Not Exist");
        return i;
    }

    Project project(String keyOrId) {
        return projects.values().stream().filter(p -> p.key.equalsIgnoreCase(keyOrId) || String.valueOf(p.id).equals(keyOrId)).findFirst().orElse(null);
    }

    static boolean isDone(JsonObject status) {
        return "done".equals(str(status.getAsJsonObject("statusCategory"), "key"));
    }

    // ---- JSON shapes ------------------------------------------------------------------------

    /** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < keyValues.length; k += 2) {
            Object v = keyValues[k + 1];
            o.add((String) keyValues[k], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonArray copy(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(o.deepCopy()));
        return a;
    }

    private static JsonObject page(String name, JsonArray list, int total) {
        // startAt is always 0 and maxResults is the number of entries actually listed. On the real
        // server, maxResults is the page size in force, which can be larger than the number of
        // entries returned.
        return obj("startAt", 0, "maxResults", list.size(), "total", total, name, list);
    }

    JsonObject userJson(String name) {
        User u = users.get(name);
        if (u == null) return null;
        // Every user comes out with active true and with the stub host's time zone. The real
        // server reports each user's own active flag and time zone.
        return obj("self", self("user?username=" + u.name), "key", u.name, "name", u.name, "emailAddress", u.email,
                "avatarUrls", avatars("avatar/" + u.name), "displayName", u.displayName, "active", true, "timeZone", ZONE.getId());
    }

    JsonArray usersJson(Iterable<String> names) {
        JsonArray a = new JsonArray();
        names.forEach(n -> a.add(userJson(n)));
        return a;
    }

    private JsonObject avatars(String path) {
        JsonObject o = new JsonObject();
        for (String size : new String[] {"48x48", "32x32", "24x24", "16x16"}) o.addProperty(size, base + "/icons/" + path + ".png?size=" + size);
        return o;
    }

    JsonObject projectJson(Project p, boolean full) {
        JsonObject o = obj("self", self("project/" + p.id), "id", String.valueOf(p.id), "key", p.key, "name", p.name, "avatarUrls", avatars("project/" + p.key));
        if (!full) return o;
        o.addProperty("description", p.description);
        o.add("lead", userJson(p.lead));
        o.add("components", copy(p.components));
        o.add("versions", copy(p.versions));
        o.add("issueTypes", copy(p.issueTypes));
        return o;
    }

    JsonObject commentJson(Issue i, Comment c) {
        return obj("self", self("issue/" + i.id + "/comment/" + c.id), "id", String.valueOf(c.id), "author", userJson(c.author),
                "body", c.body, "updateAuthor", userJson(c.updateAuthor), "created", time(c.created), "updated", time(c.updated));
    }

    JsonObject worklogJson(Issue i, Worklog w) {
        return obj("self", self("issue/" + i.id + "/worklog/" + w.id), "author", userJson(w.author), "updateAuthor", userJson(w.updateAuthor),
                "comment", w.comment == null ? "" : w.comment, "created", time(w.created), "updated", time(w.updated), "started", time(w.started),
                "timeSpent", formatDuration(w.seconds), "timeSpentSeconds", w.seconds, "id", String.valueOf(w.id), "issueId", String.valueOf(i.id));
    }

    /** The issue's worklogs, at most {@code max} of them listed, with the exact total. */
    JsonObject worklogsJson(Issue i, int max) {
        JsonArray list = new JsonArray();
        i.worklogs.stream().limit(max).forEach(w -> list.add(worklogJson(i, w)));
        return page("worklogs", list, i.worklogs.size());
    }

    JsonObject watchersJson(Issue i, User me) {
        return obj("self", self("issue/" + i.key + "/watchers"), "isWatching", me != null && i.watchers.contains(me.name), "watchCount", i.watchers.size());
    }

    JsonObject attachmentJson(Attachment a) {
        String path = a.id + "/" + URLEncoder.encode(a.filename, StandardCharsets.UTF_8).replace("+", "%20");
        return obj("self", self("attachment/" + a.id), "id", String.valueOf(a.id), "filename", a.filename, "author", userJson(a.author),
                "created", time(a.created), "size", a.data.length, "mimeType", a.mimeType, "content", base + "/secure/attachment/" + path,
                "thumbnail", a.mimeType.startsWith("image/") ? base + "/secure/thumbnail/" + path : null);
    }

    /** An issue as a link end, parent or subtask: id, key, self and a few fields. */
    JsonObject briefJson(Issue i) {
        return obj("id", String.valueOf(i.id), "key", i.key, "self", self("issue/" + i.id), "fields",
                obj("summary", i.summary, "status", i.status.deepCopy(), "priority", copyOrNull(i.priority), "issuetype", i.type.deepCopy()));
    }

    private static JsonElement copyOrNull(JsonObject o) {
        return o == null ? JsonNull.INSTANCE : o.deepCopy();
    }

    /**
     * The issue as GET issue/{key} and search answer it. {@code fields} null or holding *all /
     * *navigable gives every field, else only the named ones; {@code me} decides isWatching.
     */
    JsonObject issueJson(Issue i, User me, Set<String> fields, boolean changelog) {
        JsonArray labels = new JsonArray(), subtasks = new JsonArray(), linkList = new JsonArray(), files = new JsonArray(), comments = new JsonArray();
        i.labels.forEach(labels::add);
        issues.values().stream().filter(s -> i.key.equals(s.parent)).forEach(s -> subtasks.add(briefJson(s)));
        for (Link l : links.values()) {
            boolean outward = l.inward.equals(i.key);
            if (!outward && !l.outward.equals(i.key)) continue;
            linkList.add(obj("id", String.valueOf(l.id), "self", self("issueLink/" + l.id), "type", l.type.deepCopy(),
                    outward ? "outwardIssue" : "inwardIssue", briefJson(issues.get(outward ? l.outward : l.inward))));
        }
        attachments.values().stream().filter(a -> a.issue.equals(i.key)).forEach(a -> files.add(attachmentJson(a)));
        i.comments.forEach(c -> comments.add(commentJson(i, c)));
        long spent = i.worklogs.stream().mapToLong(w -> w.seconds).sum();
        // The creator field is filled from the reporter, so it follows any later reporter change.
        // On the real server the creator stays the user who created the issue, independent of the
        // reporter.
        JsonObject f = obj("summary", i.summary, "issuetype", i.type.deepCopy(), "project", projectJson(i.project, false),
                "status", i.status.deepCopy(), "priority", copyOrNull(i.priority), "resolution", copyOrNull(i.resolution),
                "resolutiondate", i.resolved == null ? null : time(i.resolved), "created", time(i.created), "updated", time(i.updated),
                "duedate", i.duedate, "description", i.description, "environment", i.environment,
                "assignee", userJson(i.assignee), "reporter", userJson(i.reporter), "creator", userJson(i.reporter),
                "labels", labels, "components", copy(i.components), "versions", copy(i.versions), "fixVersions", copy(i.fixVersions),
                "watches", watchersJson(i, me),
                "timetracking", spent == 0 ? new JsonObject() : obj("timeSpent", formatDuration(spent), "timeSpentSeconds", spent),
                "subtasks", subtasks, "issuelinks", linkList, "attachment", files,
                "comment", page("comments", comments, comments.size()), "worklog", worklogsJson(i, 20));
        if (i.parent != null && issues.containsKey(i.parent)) f.add("parent", briefJson(issues.get(i.parent)));
        customFields.forEach(def -> f.add(str(def, "id"), i.custom.has(str(def, "id")) ? i.custom.get(str(def, "id")).deepCopy() : JsonNull.INSTANCE));
        if (fields != null && !fields.contains("*all") && !fields.contains("*navigable")) f.keySet().removeIf(name -> !fields.contains(name));
        JsonObject o = obj("expand", "renderedFields,names,schema,transitions,operations,editmeta,changelog",
                "id", String.valueOf(i.id), "self", self("issue/" + i.id), "key", i.key, "fields", f);
        if (changelog) o.add("changelog", changelogJson(i));
        return o;
    }

    private JsonObject changelogJson(Issue i) {
        JsonArray histories = new JsonArray();
        for (History h : i.history) {
            JsonArray items = new JsonArray();
            h.items.forEach(it -> items.add(obj("field", it[0], "fieldtype", "jira", "fromString", it[1], "toString", it[2])));
            histories.add(obj("id", String.valueOf(h.id), "author", userJson(h.author), "created", time(h.created), "items", items));
        }
        return page("histories", histories, histories.size());
    }

    JsonObject filterJson(Filter f) {
        return obj("self", self("filter/" + f.id), "id", String.valueOf(f.id), "name", f.name, "description", f.description,
                "owner", userJson(f.owner), "jql", f.jql, "viewUrl", base + "/issues/?filter=" + f.id,
                "searchUrl", self("search?jql=" + URLEncoder.encode(f.jql, StandardCharsets.UTF_8)), "favourite", f.favourite);
    }

    // ---- writes -----------------------------------------------------------------------------

    Comment addComment(Issue i, String author, String body, long when) {
        Comment c = new Comment();
        c.id = nextId();
        c.author = c.updateAuthor = author;
        c.body = body;
        c.created = c.updated = when;
        i.comments.add(c);
        return c;
    }

    Worklog addWorklog(Issue i, String author, String comment, long started, long seconds, long when) {
        Worklog w = new Worklog();
        w.id = nextId();
        w.author = w.updateAuthor = author;
        w.comment = comment;
        w.started = started;
        w.seconds = seconds;
        w.created = w.updated = when;
        i.worklogs.add(w);
        return w;
    }

    void addLink(JsonObject type, String inward, String outward) {
        Link l = new Link();
        l.id = nextId();
        l.type = type;
        l.inward = inward;
        l.outward = outward;
        links.put(l.id, l);
    }

    /**
     * Checks the "fields" and "update" parts of a create / edit / transition body against the
     * issue and returns the changes to run, so that a body with errors changes nothing. Problems
     * go into {@code errors} (field → message); the changes add their items to {@code h}.
     */
    List<Runnable> changes(Issue i, JsonObject body, User me, JsonObject errors, History h, Set<String> skip) {
        List<Runnable> out = new ArrayList<>();
        if (body.has("fields")) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("fields").entrySet()) {
                if (!skip.contains(e.getKey())) change(i, e.getKey(), "set", e.getValue(), me, errors, h, out);
            }
        }
        if (body.has("update")) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("update").entrySet()) {
                for (JsonElement op : e.getValue().getAsJsonArray()) {
                    op.getAsJsonObject().entrySet().forEach(verb -> change(i, e.getKey(), verb.getKey(), verb.getValue(), me, errors, h, out));
                }
            }
        }
        return out;
    }

    private void change(Issue i, String field, String verb, JsonElement value, User me, JsonObject errors, History h, List<Runnable> out) {
        boolean isNull = value == null || value.isJsonNull();
        String text = isNull ? null : value.isJsonPrimitive() ? value.getAsString() : value.isJsonObject() ? str(value.getAsJsonObject(), "name") : null;
        switch (field) {
            case "summary":
                if (text == null || text.isBlank()) errors.addProperty("summary", "You must specify a summary of the issue.");
                else out.add(() -> i.summary = record(h, "summary", i.summary, text));
                return;
            case "description":
                out.add(() -> i.description = record(h, "description", i.description, text));
                return;
            case "environment":
                out.add(() -> i.environment = record(h, "environment", i.environment, text));
                return;
            case "duedate":
                String day = text == null || text.isEmpty() ? null : text;
                if (day != null && !day.matches("\\d{4}-\\d{2}-\\d{2}")) errors.addProperty("duedate", "Error parsing date string: " + day);
                else out.add(() -> i.duedate = record(h, "duedate", i.duedate, day));
                return;
            case "priority":
            case "issuetype":
            case "resolution": {
                JsonObject target = resolve(field.equals("priority") ? priorities : field.equals("issuetype") ? i.project.issueTypes : resolutions, value);
                if (target == null && !(field.equals("resolution") && isNull)) {
                    errors.addProperty(field, "Specify a valid '" + field + "' id or name");
                } else {
                    out.add(() -> {
                        JsonObject old = field.equals("priority") ? i.priority : field.equals("issuetype") ? i.type : i.resolution;
                        record(h, field, str(old, "name"), str(target, "name"));
                        if (field.equals("priority")) i.priority = target;
                        else if (field.equals("issuetype")) i.type = target;
                        else setResolution(i, target);
                    });
                }
                return;
            }
            case "assignee":
            case "reporter": {
                // Here "-1" always resolves to the project lead. On the real server, automatic
                // assignment follows the project's default assignee setting, which can also leave
                // the issue unassigned.
                String user = "-1".equals(text) ? i.project.lead : text; // "-1" = automatic: the project lead
                if (user != null && !users.containsKey(user)) errors.addProperty(field, "User '" + user + "' does not exist.");
                else if (field.equals("assignee")) out.add(() -> i.assignee = record(h, field, i.assignee, user));
                else out.add(() -> i.reporter = record(h, field, i.reporter, user));
                return;
            }
            case "labels":
                // Labels are only trimmed, so a label with inner spaces is accepted. The real
                // server rejects labels that contain spaces.
                listChange(h, "labels", i.labels, verb, value, v -> v.getAsString().trim(), errors, out);
                return;
            case "components":
                listChange(h, "Component", i.components, verb, value, v -> resolve(i.project.components, v), errors, out);
                return;
            case "versions":
                listChange(h, "Version", i.versions, verb, value, v -> resolve(i.project.versions, v), errors, out);
                return;
            case "fixVersions":
                listChange(h, "Fix Version", i.fixVersions, verb, value, v -> resolve(i.project.versions, v), errors, out);
                return;
            case "comment": {
                String body = !isNull && value.isJsonObject() ? str(value.getAsJsonObject(), "body") : null;
                if (!verb.equals("add") || body == null || body.isBlank()) errors.addProperty("comment", "Comment body can not be empty!");
                else out.add(() -> addComment(i, me.name, body, System.currentTimeMillis()));
                return;
            }
            case "worklog": {
                JsonObject w = !isNull && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
                long seconds = parseDuration(str(w, "timeSpent")), now = System.currentTimeMillis();
                long started = w.has("started") ? parseTime(str(w, "started")) : now;
                if (!verb.equals("add") || seconds <= 0) errors.addProperty("worklog", "Invalid time duration entered.");
                else out.add(() -> addWorklog(i, me.name, str(w, "comment"), started, seconds, now));
                return;
            }
            default:
                JsonObject def = customFields.stream().filter(d -> field.equals(str(d, "id"))).findFirst().orElse(null);
                if (def == null) errors.addProperty(field, "Field '" + field + "' cannot be set. It is not on the appropriate screen, or unknown.");
                else customChange(i, def, isNull ? JsonNull.INSTANCE : value, errors, h, out);
        }
    }

    /** A custom field: a select takes {"id"} or {"value"} of its options; a number takes a number. */
    private void customChange(Issue i, JsonObject def, JsonElement value, JsonObject errors, History h, List<Runnable> out) {
        String id = str(def, "id");
        JsonElement stored = value;
        if (def.has("allowedValues") && !value.isJsonNull()) {
            String wanted = value.isJsonObject() ? str(value.getAsJsonObject(), value.getAsJsonObject().has("id") ? "id" : "value") : value.getAsString();
            stored = null;
            for (JsonElement option : def.getAsJsonArray("allowedValues")) {
                JsonObject o = option.getAsJsonObject();
                if (str(o, "id").equals(wanted) || str(o, "value").equalsIgnoreCase(wanted)) stored = o.deepCopy();
            }
        } else if ("number".equals(str(def.getAsJsonObject("schema"), "type")) && !value.isJsonNull()) {
            stored = value.getAsString().matches("-?\\d+(\\.\\d+)?") ? new JsonPrimitive(Double.parseDouble(value.getAsString())) : null;
        }
        if (stored == null) {
            errors.addProperty(id, "'" + value + "' is not a valid value");
            return;
        }
        JsonElement target = stored;
        out.add(() -> {
            record(h, str(def, "name"), customText(i.custom.get(id)), customText(target));
            if (target.isJsonNull()) i.custom.remove(id);
            else i.custom.add(id, target);
        });
    }

    static String customText(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonObject() ? str(e.getAsJsonObject(), "value") : e.getAsString();
    }

    /** set / add / remove on a list field; a set of [""] or [{"id":null}] clears it. */
    private <T> void listChange(History h, String label, List<T> list, String verb, JsonElement value,
                                Function<JsonElement, T> parse, JsonObject errors, List<Runnable> out) {
        if (!verb.equals("set") && !verb.equals("add") && !verb.equals("remove")) {
            errors.addProperty(label, "Unsupported operation: " + verb);
            return;
        }
        List<T> items = new ArrayList<>();
        JsonArray values = value == null || value.isJsonNull() ? new JsonArray() : value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
        if (value != null && !value.isJsonNull() && !value.isJsonArray()) values.add(value);
        for (JsonElement v : values) {
            boolean blank = v.isJsonNull() || (v.isJsonPrimitive() && v.getAsString().isEmpty())
                    || (v.isJsonObject() && v.getAsJsonObject().entrySet().stream().allMatch(e -> e.getValue().isJsonNull()));
            if (blank) continue;
            T item = parse.apply(v);
            if (item == null) {
                errors.addProperty(label, "Unknown value: " + v);
                return;
            }
            items.add(item);
        }
        out.add(() -> {
            String before = listText(list);
            if (verb.equals("set")) list.clear();
            for (T item : items) {
                if (verb.equals("remove")) list.remove(item);
                else if (!list.contains(item)) list.add(item);
            }
            record(h, label, before, listText(list));
        });
    }

    private static String listText(List<?> list) {
        List<String> names = new ArrayList<>();
        list.forEach(o -> names.add(o instanceof JsonObject ? str((JsonObject) o, "name") : String.valueOf(o)));
        return names.isEmpty() ? null : String.join(" ", names);
    }

    /** Adds a history item when the value really changes; returns the new value. */
    static String record(History h, String field, String from, String to) {
        if (h != null && !Objects.equals(from, to)) h.items.add(new String[] {field, from, to});
        return to;
    }

    void setResolution(Issue i, JsonObject resolution) {
        i.resolution = resolution;
        if (resolution == null) i.resolved = null;
        else if (i.resolved == null) i.resolved = System.currentTimeMillis();
    }

    /** Stores the history entry (when it has items) and bumps the issue's updated time. */
    void commit(Issue i, History h, User me) {
        i.updated = System.currentTimeMillis();
        if (h.items.isEmpty()) return;
        h.id = nextId();
        h.author = me.name;
        h.created = i.updated;
        i.history.add(h);
    }

    // ---- times and durations ----------------------------------------------------------------

    static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    static long parseTime(String s) {
        try {
            return OffsetDateTime.parse(s, TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return LocalDate.parse(s.substring(0, 10)).atStartOfDay(ZONE).toInstant().toEpochMilli();
        }
    }

    /** "-3d", "2w", "4h", "1w 2d", "0" relative to {@code now} (1w = 7 days); null if not relative. */
    static Long relative(String s, long now) {
        String t = s.trim();
        int sign = t.startsWith("-") ? -1 : 1;
        if (t.startsWith("-") || t.startsWith("+")) t = t.substring(1).trim();
        if (t.equals("0")) return now;
        if (!t.matches("(\\d+\\s*[wdhm]\\s*)+")) return null;
        return now + sign * minutes(t, 7 * 24) * 60_000L;
    }

    /** Time tracking text ("1w 2d 3h 4m", "1d2h", "90m", "2" = minutes; 1w = 5d, 1d = 8h) in seconds. */
    static long parseDuration(String s) {
        if (s == null || !s.trim().matches("(\\d+(\\.\\d+)?\\s*[wdhm]?\\s*)+")) return 0;
        return minutes(s, 5 * 8) * 60;
    }

    /** Minutes of a duration text, with a week of 7 days of 24h (dates) or 5 days of 8h (work). */
    private static long minutes(String s, int weekHours) {
        int dayHours = weekHours == 7 * 24 ? 24 : 8;
        double minutes = 0;
        Matcher m = DURATION.matcher(s);
        while (m.find()) {
            double n = Double.parseDouble(m.group(1));
            String unit = m.group(2);
            minutes += n * (unit.equals("w") ? weekHours * 60 : unit.equals("d") ? dayHours * 60 : unit.equals("h") ? 60 : 1);
        }
        return Math.round(minutes);
    }

    static String formatDuration(long seconds) {
        long minutes = seconds / 60;
        long[] units = {5 * 8 * 60, 8 * 60, 60, 1};
        String[] names = {"w", "d", "h", "m"};
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < units.length; k++) {
            if (minutes < units[k]) continue;
            sb.append(sb.length() > 0 ? " " : "").append(minutes / units[k]).append(names[k]);
            minutes %= units[k];
        }
        return sb.length() == 0 ? "0m" : sb.toString();
    }

    // ---- small JSON helpers -----------------------------------------------------------------

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
