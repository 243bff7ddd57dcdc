/*
 * Stand-in for the issue tracker's REST server, written for this project's tests and start (not
 * the real server): the routes of rest/api/latest (also as rest/api/2), rest/api/1.0, the activity
 * stream and attachment downloads, each answering from and writing to the Store.
 */
package stubserver;

import static stubserver.Store.obj;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import stubserver.Store.Attachment;
import stubserver.Store.Comment;
import stubserver.Store.Filter;
import stubserver.Store.History;
import stubserver.Store.Issue;
import stubserver.Store.Project;
import stubserver.Store.User;
import stubserver.Store.Worklog;

/**
 * Answers the app's REST calls from the in-memory Store and writes their changes back to it.
 * handle strips the /rest/api/latest/ or /rest/api/2/ prefix and passes the rest to api; it serves
 * the other routes itself. Each route is tried in order through on, which matches both method and
 * a full-path regex, so the first match wins and anything unmatched ends in a 404 ApiError. Issue
 * create, edit and transition first gather their changes from Store.changes together with an
 * errors object. They throw ApiError.fields if any error was recorded, and only then run the
 * changes, so a bad request leaves the issue untouched. Filter saves and searches parse their JQL
 * through Jql.parse; a search then filters and sorts the stored issues before cutting out the
 * requested page.
 */
final class RestApi {

    /** System fields: id, name, schema type, items (for /field and the edit screens). */
    private static final String[][] SYSTEM_FIELDS = {
        {"summary", "Summary", "string", null}, {"issuetype", "Issue Type", "issuetype", null},
        {"project", "Project", "project", null}, {"status", "Status", "status", null},
        {"priority", "Priority", "priority", null}, {"resolution", "Resolution", "resolution", null},
        {"resolutiondate", "Resolved", "datetime", null}, {"created", "Created", "datetime", null},
        {"updated", "Updated", "datetime", null}, {"duedate", "Due Date", "date", null},
        {"description", "Description", "string", null}, {"environment", "Environment", "string", null},
        {"assignee", "Assignee", "user", null}, {"reporter", "Reporter", "user", null},
        {"labels", "Labels", "array", "string"}, {"components", "Component/s", "array", "component"},
        {"versions", "Affects Version/s", "array", "version"}, {"fixVersions", "Fix Version/s", "array", "version"},
        {"comment", "Comment", "comments-page", "comment"}, {"worklog", "Log Work", "array", "worklog"},
        {"attachment", "Attachment", "array", "attachment"}, {"issuelinks", "Linked Issues", "array", "issuelinks"},
        {"subtasks", "Sub-Tasks", "array", "issuelinks"}, {"watches", "Watchers", "watches", null},
        {"timetracking", "Time Tracking", "timetracking", null},
    };
    private static final List<String> CREATE_SCREEN = Arrays.asList("summary", "issuetype", "priority", "components",
            "versions", "fixVersions", "duedate", "assignee", "reporter", "labels", "environment", "description");
    private static final DateTimeFormatter FEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Store s;

    RestApi(Store store) {
        this.s = store;
    }

    Res handle(Req r) {
        String p = r.path;
        if (p.startsWith("/rest/api/latest/")) return api(r, p.substring("/rest/api/latest/".length()));
        if (p.startsWith("/rest/api/2/")) return api(r, p.substring("/rest/api/2/".length()));
        if (on(r, "GET", p, "/rest/api/1\\.0/jql/autocomplete") != null) {
            return ok(obj("results", Jql.suggest(s, r.param("fieldName"), r.param("fieldValue"))));
        }
        if (on(r, "GET", p, "/rest/api/1\\.0/labels/suggest") != null) return labels(r.param("query"));
        if (on(r, "GET", p, "/activity") != null) return activity(r);
        String[] g = on(r, "GET", p, "/secure/(?:attachment|thumbnail)/(\\d+)/.*");
        if (g != null) return new Res(200, attachment(g[0]).mimeType, attachment(g[0]).data);
        throw ApiError.message(404, "Not found: " + p);
    }

    /** The path groups when method and path match, else null. */
    private static String[] on(Req r, String method, String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!r.method.equals(method) || !m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int k = 0; k < groups.length; k++) groups[k] = m.group(k + 1);
        return groups;
    }

    private Res api(Req r, String path) {
        String[] g;
        if (on(r, "GET", path, "serverInfo") != null) return serverInfo();
        if (on(r, "GET", path, "user") != null) {
            JsonObject user = s.userJson(r.param("username"));
            if (user == null) throw ApiError.message(404, "The user named '" + r.param("username") + "' does not exist");
            return ok(user);
        }
        if (on(r, "GET", path, "user/search") != null) return ok(users(r.param("username")));
        if (on(r, "GET", path, "user/assignable/search") != null) {
            if (r.param("project") != null) project(r.param("project"));
            if (r.param("issueKey") != null) s.existingIssue(r.param("issueKey"));
            return ok(users(r.param("username")));
        }
        if (on(r, "GET", path, "user/assignable/multiProjectSearch") != null) return ok(users(r.param("username")));
        if (on(r, "GET", path, "user/picker") != null) {
            JsonArray list = users(r.param("query"));
            return ok(obj("users", list, "total", list.size(), "header", "Showing " + list.size() + " of " + list.size() + " matching users"));
        }
        if (on(r, "GET", path, "project") != null) {
            JsonArray a = new JsonArray();
            s.projects.values().forEach(p -> a.add(s.projectJson(p, false)));
            return ok(a);
        }
        if ((g = on(r, "GET", path, "project/([^/]+)")) != null) return ok(s.projectJson(project(g[0]), true));
        if ((g = on(r, "GET", path, "project/([^/]+)/versions")) != null) return ok(Store.copy(project(g[0]).versions));
        if ((g = on(r, "GET", path, "project/([^/]+)/components")) != null) return ok(Store.copy(project(g[0]).components));
        if ((g = on(r, "GET", path, "project/([^/]+)/statuses")) != null) {
            project(g[0]);
            // Jira answers this route with the project's issue types, each carrying its own
            // statuses; here every project gets the store's whole status list, whatever its issue
            // types.
            return ok(Store.copy(s.statuses)); // the flat list this client parses (rest.md E7)
        }
        if (on(r, "GET", path, "priority") != null) return ok(Store.copy(s.priorities));
        if (on(r, "GET", path, "resolution") != null) return ok(Store.copy(s.resolutions));
        if (on(r, "GET", path, "status") != null) return ok(Store.copy(s.statuses));
        if (on(r, "GET", path, "issuetype") != null) return ok(Store.copy(s.issueTypes));
        if (on(r, "GET", path, "issueLinkType") != null) return ok(obj("issueLinkTypes", Store.copy(s.linkTypes)));
        if (on(r, "GET", path, "field") != null) return fields();
        if (on(r, "GET", path, "filter/favourite") != null) {
            JsonArray a = new JsonArray();
            s.filters.values().stream().filter(f -> f.favourite && r.user != null && r.user.name.equals(f.owner)).forEach(f -> a.add(s.filterJson(f)));
            return ok(a);
        }
        if (on(r, "POST", path, "filter") != null) return saveFilter(r, null);
        if ((g = on(r, "PUT", path, "filter/(\\d+)")) != null) {
            Filter f = s.filters.get(Long.parseLong(g[0]));
            if (f == null || r.user == null || !r.user.name.equals(f.owner)) throw ApiError.message(404, "The selected filter is not available to you.");
            return saveFilter(r, f);
        }
        if (on(r, "POST", path, "search") != null) return search(r, r.jsonObject());
        if (on(r, "GET", path, "jql/autocompletedata") != null) return ok(Jql.autocompleteData(s));
        if (on(r, "GET", path, "issue/createmeta") != null) return createMeta(r);
        if (on(r, "POST", path, "issue") != null) return createIssue(r);
        if ((g = on(r, "GET", path, "issue/([^/]+)")) != null) {
            Set<String> fields = r.param("fields") == null ? null : csv(r.param("fields"));
            return ok(s.issueJson(s.existingIssue(g[0]), r.user, fields, String.valueOf(r.param("expand")).contains("changelog")));
        }
        if ((g = on(r, "PUT", path, "issue/([^/]+)")) != null) return apply(r, s.existingIssue(g[0]), r.jsonObject());
        if ((g = on(r, "DELETE", path, "issue/([^/]+)")) != null) return deleteIssue(r, s.existingIssue(g[0]));
        if ((g = on(r, "GET", path, "issue/([^/]+)/editmeta")) != null) {
            Issue i = s.existingIssue(g[0]);
            List<String> ids = withCustom(CREATE_SCREEN);
            ids.addAll(List.of("comment", "worklog"));
            return ok(obj("fields", screen(ids, i, i.project, i.type)));
        }
        if ((g = on(r, "GET", path, "issue/([^/]+)/transitions")) != null) return transitions(r, s.existingIssue(g[0]));
        if ((g = on(r, "POST", path, "issue/([^/]+)/transitions")) != null) return transition(r, s.existingIssue(g[0]));
        if ((g = on(r, "PUT", path, "issue/([^/]+)/assignee")) != null) {
            JsonElement name = r.jsonObject().get("name");
            return apply(r, s.existingIssue(g[0]), obj("fields", obj("assignee", name == null ? JsonNull.INSTANCE : name)));
        }
        if ((g = on(r, "POST", path, "issue/([^/]+)/comment")) != null) {
            Issue i = s.existingIssue(g[0]);
            Comment c = s.addComment(i, signedIn(r).name, commentBody(r), System.currentTimeMillis());
            i.updated = c.created;
            return Res.json(201, s.commentJson(i, c));
        }
        if ((g = on(r, "PUT", path, "issue/([^/]+)/comment/(\\d+)")) != null) {
            Issue i = s.existingIssue(g[0]);
            Comment c = comment(i, g[1]);
            c.body = commentBody(r);
            c.updateAuthor = signedIn(r).name;
            c.updated = i.updated = System.currentTimeMillis();
            return ok(s.commentJson(i, c));
        }
        if ((g = on(r, "DELETE", path, "issue/([^/]+)/comment/(\\d+)")) != null) {
            Issue i = s.existingIssue(g[0]);
            i.comments.remove(comment(i, g[1]));
            i.updated = System.currentTimeMillis();
            return Res.empty();
        }
        if ((g = on(r, "GET", path, "issue/([^/]+)/worklog")) != null) return ok(s.worklogsJson(s.existingIssue(g[0]), Integer.MAX_VALUE));
        if ((g = on(r, "POST", path, "issue/([^/]+)/worklog")) != null) return worklog(r, s.existingIssue(g[0]), null);
        if ((g = on(r, "PUT", path, "issue/([^/]+)/worklog/(\\d+)")) != null) return worklog(r, s.existingIssue(g[0]), g[1]);
        if ((g = on(r, "DELETE", path, "issue/([^/]+)/worklog/(\\d+)")) != null) {
            Issue i = s.existingIssue(g[0]);
            String id = g[1];
            if (!i.worklogs.removeIf(w -> String.valueOf(w.id).equals(id))) throw ApiError.message(404, "Cannot find worklog with id: '" + id + "'.");
            i.updated = System.currentTimeMillis();
            return Res.empty();
        }
        if ((g = on(r, "GET", path, "issue/([^/]+)/watchers")) != null) {
            Issue i = s.existingIssue(g[0]);
            JsonObject o = s.watchersJson(i, r.user);
            o.add("watchers", s.usersJson(i.watchers));
            return ok(o);
        }
        if ((g = on(r, "POST", path, "issue/([^/]+)/watchers")) != null) return watch(s.existingIssue(g[0]), r.json().getAsString(), true);
        if ((g = on(r, "DELETE", path, "issue/([^/]+)/watchers")) != null) return watch(s.existingIssue(g[0]), r.param("username"), false);
        if ((g = on(r, "POST", path, "issue/([^/]+)/attachments")) != null) return upload(r, s.existingIssue(g[0]));
        if ((g = on(r, "DELETE", path, "attachment/(\\d+)")) != null) {
            s.attachments.remove(attachment(g[0]).id);
            return Res.empty();
        }
        if (on(r, "POST", path, "issueLink") != null) return link(r);
        if ((g = on(r, "DELETE", path, "issueLink/(\\d+)")) != null) {
            if (s.links.remove(Long.parseLong(g[0])) == null) throw ApiError.message(404, "No issue link with id '" + g[0] + "' exists.");
            return Res.empty();
        }
        throw ApiError.message(404, "Not found: " + r.method + " " + path);
    }

    private static Res ok(JsonElement json) {
        return Res.json(200, json);
    }

    private static User signedIn(Req r) {
        if (r.user == null) throw ApiError.message(401, "You are not authenticated.");
        return r.user;
    }

    private static Set<String> csv(String value) {
        Set<String> set = new LinkedHashSet<>();
        if (value != null) Arrays.stream(value.split(",")).filter(v -> !v.isBlank()).forEach(v -> set.add(v.trim()));
        return set;
    }

    // ---- server, users, projects, fields ----------------------------------------------------

    private Res serverInfo() {
        JsonObject o = s.serverInfo.deepCopy();
        JsonArray numbers = new JsonArray();
        Arrays.stream(str(o, "version").split("\\.")).forEach(n -> numbers.add(Integer.parseInt(n)));
        o.addProperty("baseUrl", s.base);
        o.add("versionNumbers", numbers);
        o.addProperty("serverTime", Store.time(System.currentTimeMillis()));
        return ok(o);
    }

    /** Users whose login, a word of the display name, or e-mail starts with the text. */
    private JsonArray users(String text) {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<String> names = s.users.values().stream()
                .filter(u -> Arrays.stream((u.name + " " + u.displayName + " " + u.email).toLowerCase(Locale.ROOT).split("\\s+")).anyMatch(w -> w.startsWith(t)))
                .map(u -> u.name).collect(Collectors.toList());
        return s.usersJson(names);
    }

    private Res labels(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        JsonArray suggestions = new JsonArray();
        s.issues.values().stream().flatMap(i -> i.labels.stream()).filter(l -> l.toLowerCase(Locale.ROOT).startsWith(q))
                .distinct().sorted().forEach(l -> suggestions.add(obj("label", l)));
        return ok(obj("token", query, "suggestions", suggestions));
    }

    private Project project(String keyOrId) {
        Project p = s.project(keyOrId);
        if (p == null) throw ApiError.message(404, "No project could be found with key '" + keyOrId + "'.");
        return p;
    }

    private Res fields() {
        JsonArray a = new JsonArray();
        for (String[] f : SYSTEM_FIELDS) a.add(obj("id", f[0], "name", f[1], "custom", false, "orderable", true, "navigable", true, "searchable", true, "schema", schema(f[0])));
        for (JsonObject def : s.customFields) {
            a.add(obj("id", str(def, "id"), "name", str(def, "name"), "custom", true, "orderable", true, "navigable", true, "searchable", true, "schema", schema(str(def, "id"))));
        }
        return ok(a);
    }

    private JsonObject schema(String id) {
        for (String[] f : SYSTEM_FIELDS) {
            if (f[0].equals(id)) return f[3] == null ? obj("type", f[2], "system", f[0]) : obj("type", f[2], "items", f[3], "system", f[0]);
        }
        return custom(id).getAsJsonObject("schema").deepCopy();
    }

    private JsonObject custom(String id) {
        return s.customFields.stream().filter(def -> id.equals(str(def, "id"))).findFirst().orElse(null);
    }

    /** One field of an edit screen: {required, schema, name, operations, allowedValues?, autoCompleteUrl?}. */
    private JsonObject fieldMeta(String id, Issue issue, Project project, JsonObject type) {
        JsonObject schema = schema(id), custom = custom(id);
        String name = custom != null ? str(custom, "name") : Arrays.stream(SYSTEM_FIELDS).filter(f -> f[0].equals(id)).findFirst().get()[1];
        List<String> verbs = id.equals("comment") ? List.of("add", "edit", "remove") : id.equals("worklog") ? List.of("add")
                : "array".equals(str(schema, "type")) ? List.of("add", "set", "remove") : id.equals("issuetype") ? List.of() : List.of("set");
        JsonArray ops = new JsonArray();
        verbs.forEach(ops::add);
        JsonObject o = obj("required", List.of("summary", "issuetype", "resolution").contains(id), "schema", schema, "name", name, "operations", ops);
        String api = s.base + "/rest/api/latest/";
        switch (id) {
            case "issuetype": {
                // create: just the chosen type; edit: the project's types of the same kind (sub-task or not)
                JsonArray types = new JsonArray();
                project.issueTypes.stream().filter(t -> issue == null ? t == type : t.get("subtask").equals(type.get("subtask"))).forEach(t -> types.add(t.deepCopy()));
                o.add("allowedValues", types);
                break;
            }
            case "priority": o.add("allowedValues", Store.copy(s.priorities)); break;
            case "resolution": o.add("allowedValues", Store.copy(s.resolutions)); break;
            case "components": o.add("allowedValues", Store.copy(project.components)); break;
            case "versions":
            case "fixVersions": o.add("allowedValues", Store.copy(project.versions)); break;
            case "assignee":
                o.addProperty("autoCompleteUrl", api + "user/assignable/search?" + (issue == null ? "project=" + project.key : "issueKey=" + issue.key) + "&username=");
                break;
            case "reporter": o.addProperty("autoCompleteUrl", api + "user/search?username="); break;
            case "labels": o.addProperty("autoCompleteUrl", s.base + "/rest/api/1.0/labels/suggest?query="); break;
            default: if (custom != null && custom.has("allowedValues")) o.add("allowedValues", custom.getAsJsonArray("allowedValues").deepCopy());
        }
        return o;
    }

    private JsonObject screen(List<String> ids, Issue issue, Project project, JsonObject type) {
        JsonObject o = new JsonObject();
        ids.forEach(id -> o.add(id, fieldMeta(id, issue, project, type)));
        return o;
    }

    private List<String> withCustom(List<String> ids) {
        List<String> all = new ArrayList<>(ids);
        s.customFields.forEach(def -> all.add(str(def, "id")));
        return all;
    }

    /** createmeta filtered by projectKeys / projectIds and issuetypeIds / issuetypeNames. */
    private Res createMeta(Req r) {
        Set<String> projects = csv(r.param("projectKeys")), types = csv(r.param("issuetypeIds"));
        projects.addAll(csv(r.param("projectIds")));
        types.addAll(csv(r.param("issuetypeNames")));
        boolean withFields = String.valueOf(r.param("expand")).contains("projects.issuetypes.fields");
        JsonArray list = new JsonArray();
        for (Project p : s.projects.values()) {
            if (!projects.isEmpty() && !projects.contains(p.key) && !projects.contains(String.valueOf(p.id))) continue;
            JsonArray typeList = new JsonArray();
            for (JsonObject t : p.issueTypes) {
                if (!types.isEmpty() && !types.contains(str(t, "id")) && !types.contains(str(t, "name"))) continue;
                JsonObject to = t.deepCopy();
                if (withFields) to.add("fields", screen(withCustom(CREATE_SCREEN), null, p, t));
                typeList.add(to);
            }
            JsonObject po = s.projectJson(p, false);
            po.add("issuetypes", typeList);
            list.add(po);
        }
        return ok(obj("expand", "projects", "projects", list));
    }

    // ---- filters and search -----------------------------------------------------------------

    /** POST filter (existing == null) or PUT filter/{id}: name required and unique, JQL must parse. */
    private Res saveFilter(Req r, Filter existing) {
        User me = signedIn(r);
        JsonObject body = r.jsonObject(), errors = new JsonObject();
        String name = body.has("name") ? str(body, "name") : existing == null ? null : existing.name;
        String jql = body.has("jql") ? str(body, "jql") : existing == null ? "" : existing.jql;
        if (name == null || name.isBlank()) errors.addProperty("filterName", "You must specify a name to save this filter as.");
        boolean taken = s.filters.values().stream().anyMatch(f -> f != existing && me.name.equals(f.owner) && f.name.equalsIgnoreCase(name));
        if (taken) errors.addProperty("filterName", "Filter with same name already exists.");
        try {
            Jql.parse(jql, s, me);
        } catch (Jql.JqlException e) {
            errors.addProperty("jql", e.getMessage());
        }
        if (errors.size() > 0) throw ApiError.fields(errors);
        Filter f = existing != null ? existing : new Filter();
        if (existing == null) {
            f.id = s.nextId();
            f.owner = me.name;
            f.favourite = true;
            s.filters.put(f.id, f);
        }
        f.name = name;
        f.jql = jql;
        if (body.has("description")) f.description = str(body, "description");
        if (body.has("favourite")) f.favourite = body.get("favourite").getAsBoolean();
        return ok(s.filterJson(f));
    }

    /** Runs the JQL over the stored issues: exact startAt / maxResults paging and total. */
    private Res search(Req r, JsonObject body) {
        Jql query;
        try {
            query = Jql.parse(str(body, "jql"), s, r.user);
        } catch (Jql.JqlException e) {
            throw ApiError.message(400, e.getMessage());
        }
        List<Issue> hits = s.issues.values().stream().filter(query.where).sorted(query.order).collect(Collectors.toList());
        int startAt = body.has("startAt") ? Math.max(0, body.get("startAt").getAsInt()) : 0;
        int maxResults = body.has("maxResults") ? Math.max(0, Math.min(1000, body.get("maxResults").getAsInt())) : 50;
        Set<String> fields = null;
        if (body.has("fields")) {
            fields = new HashSet<>();
            for (JsonElement f : body.getAsJsonArray("fields")) fields.add(f.getAsString());
        }
        boolean changelog = body.has("expand") && body.get("expand").toString().contains("changelog");
        JsonArray issues = new JsonArray();
        for (Issue i : hits.subList(Math.min(startAt, hits.size()), Math.min(startAt + maxResults, hits.size()))) {
            issues.add(s.issueJson(i, r.user, fields, changelog));
        }
        return ok(obj("expand", "names,schema", "startAt", startAt, "maxResults", maxResults, "total", hits.size(), "issues", issues));
    }

    // ---- issues -----------------------------------------------------------------------------

    /** POST issue: project and issue type by id (or key / name), summary required; 201 {id,key,self}. */
    private Res createIssue(Req r) {
        User me = signedIn(r);
        JsonObject body = r.jsonObject(), errors = new JsonObject();
        JsonObject fields = body.has("fields") ? body.getAsJsonObject("fields") : new JsonObject();
        JsonObject ref = fields.has("project") ? fields.getAsJsonObject("project") : new JsonObject();
        Project p = s.project(String.valueOf(str(ref, ref.has("id") ? "id" : "key")));
        if (p == null) {
            errors.addProperty("project", "project is required");
            throw ApiError.fields(errors);
        }
        JsonObject type = Store.resolve(p.issueTypes, fields.get("issuetype"));
        if (type == null) errors.addProperty("issuetype", "valid issue type is required");
        Issue parent = null;
        if (type != null && type.get("subtask").getAsBoolean()) {
            JsonObject parentRef = fields.has("parent") ? fields.getAsJsonObject("parent") : new JsonObject();
            parent = s.issue(String.valueOf(str(parentRef, parentRef.has("key") ? "key" : "id")));
            if (parent == null || parent.parent != null) errors.addProperty("parent", "Could not find valid 'parent' issue");
        }
        if (!fields.has("summary")) errors.addProperty("summary", "You must specify a summary of the issue.");
        Issue i = new Issue();
        i.id = s.nextId();
        i.project = p;
        i.type = type;
        i.parent = parent == null ? null : parent.key;
        i.priority = Store.find(s.priorities, s.defaultPriority);
        i.status = Store.find(s.statuses, s.initialStatus);
        i.reporter = me.name;
        i.created = i.updated = System.currentTimeMillis();
        List<Runnable> changes = s.changes(i, body, me, errors, null, Set.of("project", "issuetype", "parent"));
        if (errors.size() > 0) throw ApiError.fields(errors);
        changes.forEach(Runnable::run);
        i.key = p.key + "-" + p.nextNumber++;
        i.watchers.add(i.reporter);
        s.issues.put(i.key, i);
        return Res.json(201, obj("id", String.valueOf(i.id), "key", i.key, "self", s.self("issue/" + i.id)));
    }

    /** PUT issue / assignee: runs the changes (all or none) as one history entry; 204. */
    private Res apply(Req r, Issue i, JsonObject body) {
        User me = signedIn(r);
        History h = new History();
        JsonObject errors = new JsonObject();
        List<Runnable> changes = s.changes(i, body, me, errors, h, Set.of());
        if (errors.size() > 0) throw ApiError.fields(errors);
        changes.forEach(Runnable::run);
        s.commit(i, h, me);
        return Res.empty();
    }

    private Res deleteIssue(Req r, Issue i) {
        // Any signed-in user may delete an issue here, whereas Jira also requires the Delete
        // Issues permission in the issue's project.
        signedIn(r);
        List<Issue> gone = s.issues.values().stream().filter(x -> i.key.equals(x.parent)).collect(Collectors.toList());
        if (!gone.isEmpty() && !"true".equals(r.param("deleteSubtasks"))) {
            throw ApiError.message(400, "The issue '" + i.key + "' has subtasks. You must specify the 'deleteSubtasks' parameter to delete this issue with subtasks.");
        }
        gone.add(i);
        for (Issue x : gone) {
            s.issues.remove(x.key);
            s.attachments.values().removeIf(a -> a.issue.equals(x.key));
            s.links.values().removeIf(l -> l.inward.equals(x.key) || l.outward.equals(x.key));
        }
        return Res.empty();
    }

    // ---- transitions ------------------------------------------------------------------------

    /** The workflow's transitions from the issue's status. */
    private List<JsonObject> available(Issue i) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.workflow) {
            if (e.getAsJsonObject().getAsJsonArray("from").contains(i.status.get("id"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private Res transitions(Req r, Issue i) {
        boolean withFields = String.valueOf(r.param("expand")).contains("transitions.fields");
        JsonArray list = new JsonArray();
        for (JsonObject t : available(i)) {
            if (r.param("transitionId") != null && !r.param("transitionId").equals(str(t, "id"))) continue;
            List<String> screen = new ArrayList<>();
            Store.array(t, "screen").forEach(id -> screen.add(id.getAsString()));
            JsonObject o = obj("id", str(t, "id"), "name", str(t, "name"), "to", Store.find(s.statuses, str(t, "to")).deepCopy(), "hasScreen", !screen.isEmpty());
            if (withFields) o.add("fields", screen(screen, i, i.project, i.type));
            list.add(o);
        }
        return ok(obj("expand", "transitions", "transitions", list));
    }

    /** Runs the body's changes, then moves the issue; a "done" status gets a resolution (the given one, else the first). */
    private Res transition(Req r, Issue i) {
        User me = signedIn(r);
        JsonObject body = r.jsonObject(), errors = new JsonObject();
        String id = body.has("transition") ? str(body.getAsJsonObject("transition"), "id") : null;
        JsonObject t = available(i).stream().filter(x -> str(x, "id").equals(id)).findFirst().orElse(null);
        if (t == null) throw ApiError.message(400, "It seems that you have tried to perform a workflow operation (" + id + ") that is not valid for the current state of this issue (" + i.key + ").");
        History h = new History();
        List<Runnable> changes = s.changes(i, body, me, errors, h, Set.of());
        if (errors.size() > 0) throw ApiError.fields(errors);
        changes.forEach(Runnable::run);
        JsonObject to = Store.find(s.statuses, str(t, "to"));
        Store.record(h, "status", str(i.status, "name"), str(to, "name"));
        i.status = to;
        JsonObject resolution = Store.isDone(to) ? (i.resolution != null ? i.resolution : s.resolutions.get(0)) : null;
        Store.record(h, "resolution", str(i.resolution, "name"), str(resolution, "name"));
        s.setResolution(i, resolution);
        s.commit(i, h, me);
        return Res.empty();
    }

    // ---- comments, worklogs, watchers, links, attachments -----------------------------------

    private static String commentBody(Req r) {
        String body = str(r.jsonObject(), "body");
        if (body != null && !body.isBlank()) return body;
        throw ApiError.fields(obj("comment", "Comment body can not be empty!"));
    }

    private Comment comment(Issue i, String id) {
        return i.comments.stream().filter(c -> String.valueOf(c.id).equals(id)).findFirst()
                .orElseThrow(() -> ApiError.message(404, "Can not find a comment for the id: " + id + "."));
    }

    /** POST (id == null, 201) or PUT (200) a worklog: timeSpent text or timeSpentSeconds, started, comment. */
    private Res worklog(Req r, Issue i, String id) {
        // The adjustEstimate and newEstimate parameters are ignored and no remaining estimate is
        // touched, whereas Jira by default lowers the issue's remaining estimate by the time
        // logged.
        User me = signedIn(r);
        JsonObject body = r.jsonObject();
        long seconds = body.has("timeSpentSeconds") ? body.get("timeSpentSeconds").getAsLong() : Store.parseDuration(str(body, "timeSpent"));
        if (seconds <= 0 && (id == null || body.has("timeSpent") || body.has("timeSpentSeconds"))) {
            throw ApiError.fields(obj("timeLogged", "Invalid time duration entered."));
        }
        long now = System.currentTimeMillis();
        Long started = body.has("started") ? Store.parseTime(str(body, "started")) : null;
        i.updated = now;
        if (id == null) {
            Worklog w = s.addWorklog(i, me.name, str(body, "comment"), started == null ? now : started, seconds, now);
            return Res.json(201, s.worklogJson(i, w));
        }
        Worklog w = i.worklogs.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst()
                .orElseThrow(() -> ApiError.message(404, "Cannot find worklog with id: '" + id + "'."));
        if (seconds > 0) w.seconds = seconds;
        if (started != null) w.started = started;
        if (body.has("comment")) w.comment = str(body, "comment");
        w.updateAuthor = me.name;
        w.updated = now;
        return ok(s.worklogJson(i, w));
    }

    /** POST watchers (body: the login as a JSON string) or DELETE watchers?username=; 204. */
    private Res watch(Issue i, String name, boolean add) {
        if (!s.users.containsKey(name)) throw ApiError.message(404, "The user \"" + name + "\" does not exist");
        if (add) i.watchers.add(name);
        else i.watchers.remove(name);
        return Res.empty();
    }

    /** POST issueLink: A's issuelinks then show {outwardIssue: B}, B's {inwardIssue: A}; a comment goes to A. */
    private Res link(Req r) {
        User me = signedIn(r);
        JsonObject body = r.jsonObject();
        JsonObject type = Store.resolve(s.linkTypes, body.get("type"));
        if (type == null) throw ApiError.message(404, "No issue link type with name '" + body.get("type") + "' found.");
        Issue in = linkEnd(body, "inwardIssue"), out = linkEnd(body, "outwardIssue");
        s.addLink(type, in.key, out.key);
        String comment = body.has("comment") ? str(body.getAsJsonObject("comment"), "body") : null;
        if (comment != null) s.addComment(in, me.name, comment, System.currentTimeMillis());
        in.updated = out.updated = System.currentTimeMillis();
        return new Res(201, null, new byte[0]);
    }

    private Issue linkEnd(JsonObject body, String name) {
        JsonObject ref = body.has(name) ? body.getAsJsonObject(name) : new JsonObject();
        return s.existingIssue(String.valueOf(str(ref, ref.has("key") ? "key" : "id")));
    }

    private Attachment attachment(String id) {
        Attachment a = s.attachments.get(Long.parseLong(id));
        if (a == null) throw ApiError.message(404, "The attachment with id '" + id + "' does not exist");
        return a;
    }

    /** multipart/form-data upload: every part with a filename becomes an attachment; 200 with the list. */
    private Res upload(Req r, Issue i) {
        // No X-Atlassian-Token header is checked, whereas Jira refuses an attachment upload that
        // lacks X-Atlassian-Token: no-check.
        User me = signedIn(r);
        String type = String.valueOf(r.headers.getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/") || !boundary.find()) throw ApiError.message(415, "Expected multipart/form-data");
        JsonArray out = new JsonArray();
        // ISO-8859-1 maps bytes 1:1 to chars, so the parts can be cut as text and turned back into bytes
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher contentType = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            Attachment a = new Attachment();
            a.id = s.nextId();
            a.issue = i.key;
            a.filename = name.group(1).substring(name.group(1).lastIndexOf('/') + 1);
            a.author = me.name;
            a.created = System.currentTimeMillis();
            a.data = content.getBytes(StandardCharsets.ISO_8859_1);
            String guessed = URLConnection.guessContentTypeFromName(a.filename);
            a.mimeType = contentType.find() && !contentType.group(1).trim().equals("application/octet-stream") ? contentType.group(1).trim()
                    : guessed != null ? guessed : "application/octet-stream";
            s.attachments.put(a.id, a);
            out.add(s.attachmentJson(a));
        }
        if (out.size() == 0) throw ApiError.message(400, "No file was attached.");
        i.updated = System.currentTimeMillis();
        return ok(out);
    }

    // ---- activity stream --------------------------------------------------------------------

    /**
     * Atom feed of creations, comments and changes, newest first. Filters: "key IS PROJ" and
     * "update-date AFTER millis", as streams= values or as bare query keys (as the app sends them).
     */
    private Res activity(Req r) {
        String project = null;
        long after = Long.MIN_VALUE;
        for (String clause : (String.join("\n", r.query.keySet()) + "\n" + String.join("\n", r.query.values())).split("\n")) {
            Matcher k = Pattern.compile("key IS (\\S+)").matcher(clause), d = Pattern.compile("update-date AFTER (\\d+)").matcher(clause);
            if (k.find()) project = k.group(1);
            if (d.find()) after = Long.parseLong(d.group(1));
        }
        List<Object[]> entries = new ArrayList<>(); // millis, id, author, title, content, issue key
        for (Issue i : s.issues.values()) {
            if (project != null && !i.project.key.equals(project)) continue;
            entries.add(new Object[] {i.created, "created:" + i.id, i.reporter, "created " + i.key + " - " + i.summary, i.description, i.key});
            for (Comment c : i.comments) entries.add(new Object[] {c.created, "comment:" + c.id, c.author, "commented on " + i.key + " - " + i.summary, c.body, i.key});
            for (History h : i.history) {
                String text = h.items.stream().map(it -> it[0] + ": " + it[1] + " -> " + it[2]).collect(Collectors.joining("; "));
                entries.add(new Object[] {h.created, "change:" + h.id, h.author, "updated " + i.key + " - " + i.summary, text, i.key});
            }
        }
        long since = after;
        entries.removeIf(e -> (Long) e[0] <= since);
        entries.sort(Comparator.comparing((Object[] e) -> (Long) e[0]).reversed());
        int max = r.param("maxResults") == null ? 10 : Integer.parseInt(r.param("maxResults"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:activity=\"http://activitystrea.ms/spec/1.0/\">\n")
                .append("<id>").append(s.base).append("/activity</id><title type=\"text\">Activity Stream</title><updated>")
                .append(FEED_TIME.format(Instant.now())).append("</updated>\n");
        for (Object[] e : entries.subList(0, Math.min(max, entries.size()))) {
            String who = s.users.containsKey((String) e[2]) ? s.users.get((String) e[2]).displayName : (String) e[2];
            String when = FEED_TIME.format(Instant.ofEpochMilli((Long) e[0]));
            xml.append("<entry><id>urn:stubserver:").append(e[1]).append("</id><title type=\"text\">").append(xml(who + " " + e[3]))
                    .append("</title><author><name>").append(xml(who)).append("</name></author><published>").append(when)
                    .append("</published><updated>").append(when).append("</updated><content type=\"text\">")
                    .append(xml(e[4] == null ? "" : (String) e[4])).append("</content><link rel=\"alternate\" href=\"")
                    .append(s.base).append("/browse/").append(e[5]).append("\"/><activity:target><title>").append(e[5])
                    .append("</title></activity:target></entry>\n");
        }
        return new Res(200, "application/atom+xml;charset=UTF-8", xml.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
