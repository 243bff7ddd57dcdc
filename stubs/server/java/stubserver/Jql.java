/*
 * Stand-in for the issue tracker's REST server, written for this project's tests and start (not
 * the real server): a JQL parser and evaluator for the subset of JQL the app builds and lets the
 * user type (AND/OR/NOT, parentheses, = != ~ !~ < <= > >=, [NOT] IN, IS [NOT] EMPTY, currentUser(),
 * relative and absolute dates, ORDER BY), evaluated against the stand-in's own issues.
 */
package stubserver;

import static stubserver.Store.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import stubserver.Store.Issue;
import stubserver.Store.User;

final class Jql {

    /** A JQL error; the search answers 400 with it as the error message. */
    static final class JqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        JqlException(String message) {
            super(message);
        }
    }

    /** Field name (lower case alias) → canonical field; the kind is T(ext), D(ate) or V(alue). */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    private static final Map<String, Character> KINDS = new LinkedHashMap<>();
    private static final List<String> ORDERABLE = Arrays.asList("key", "created", "updated", "resolved", "due",
            "priority", "status", "summary", "assignee", "reporter", "issuetype", "project");
    private static final List<String> FUNCTIONS = Arrays.asList("currentUser", "now", "startOfDay", "endOfDay");
    private static final List<String> RESERVED = Arrays.asList("and", "or", "not", "in", "is", "empty", "null", "order", "by", "asc", "desc");
    /** currentUser() when anonymous: a value no user has. */
    private static final String NOBODY = "\u0000";
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    static {
        String[] table = {
            "T summary", "T description", "T environment", "T comment", "T text",
            "D created createdDate", "D updated updatedDate", "D resolved resolutiondate", "D due duedate",
            "V project", "V key issuekey id", "V parent", "V issuetype type", "V status", "V priority", "V resolution",
            "V component", "V fixVersion", "V affectedVersion", "V labels", "V assignee", "V reporter", "V watcher",
        };
        for (String row : table) {
            String[] words = row.split(" ");
            KINDS.put(words[1], words[0].charAt(0));
            for (int k = 1; k < words.length; k++) ALIASES.put(words[k].toLowerCase(Locale.ROOT), words[1]);
        }
    }

    final Predicate<Issue> where;
    final Comparator<Issue> order;

    private final Store store;
    private final User me;
    private final long now = System.currentTimeMillis();
    private final List<String[]> tokens; // {kind, text}: S string, W word, O operator, P punctuation
    private int pos;

    private Jql(String text, Store store, User me) {
        this.store = store;
        this.me = me;
        this.tokens = tokenize(text == null ? "" : text);
        Predicate<Issue> condition = i -> true;
        if (pos < tokens.size() && !isWord("ORDER")) condition = or();
        Comparator<Issue> sort = null;
        if (keyword("ORDER")) {
            if (!keyword("BY")) throw new JqlException("Expecting 'by' after 'order'.");
            do {
                Comparator<Issue> c = sortBy(field());
                if (keyword("DESC")) c = c.reversed();
                else keyword("ASC");
                sort = sort == null ? c : sort.thenComparing(c);
            } while (punct(","));
        }
        if (pos < tokens.size()) throw new JqlException("Error in the JQL Query: unexpected '" + tokens.get(pos)[1] + "'.");
        Comparator<Issue> newestFirst = Comparator.comparingLong((Issue i) -> i.id).reversed();
        this.where = condition;
        this.order = sort == null ? newestFirst : sort.thenComparing(newestFirst);
    }

    static Jql parse(String text, Store store, User me) {
        return new Jql(text, store, me);
    }

    // ---- tokens -----------------------------------------------------------------------------

    private static List<String[]> tokenize(String s) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int k = i + 1;
                while (k < s.length() && s.charAt(k) != c) {
                    if (s.charAt(k) == '\\' && k + 1 < s.length()) k++;
                    sb.append(s.charAt(k++));
                }
                if (k >= s.length()) throw new JqlException("Error in the JQL Query: unterminated quote.");
                out.add(new String[] {"S", sb.toString()});
                i = k + 1;
            } else if ("(),".indexOf(c) >= 0) {
                out.add(new String[] {"P", String.valueOf(c)});
                i++;
            } else if ("=!<>~".indexOf(c) >= 0) {
                char next = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
                boolean two = next == '=' || (c == '!' && next == '~');
                out.add(new String[] {"O", s.substring(i, i + (two ? 2 : 1))});
                i += two ? 2 : 1;
            } else {
                int k = i;
                while (k < s.length() && !Character.isWhitespace(s.charAt(k)) && "\"'(),=!<>~".indexOf(s.charAt(k)) < 0) k++;
                out.add(new String[] {"W", s.substring(i, k)});
                i = k;
            }
        }
        return out;
    }

    private String[] peek() {
        return pos < tokens.size() ? tokens.get(pos) : new String[] {"E", "end of query"};
    }

    private boolean isWord(String word) {
        return peek()[0].equals("W") && peek()[1].equalsIgnoreCase(word);
    }

    private boolean keyword(String word) {
        if (!isWord(word)) return false;
        pos++;
        return true;
    }

    private boolean punct(String p) {
        if (!peek()[0].equals("P") || !peek()[1].equals(p)) return false;
        pos++;
        return true;
    }

    private String field() {
        String[] t = peek();
        if (!t[0].equals("W") && !t[0].equals("S")) throw new JqlException("Error in the JQL Query: expecting a field name but got '" + t[1] + "'.");
        pos++;
        String canonical = ALIASES.get(t[1].toLowerCase(Locale.ROOT));
        if (canonical != null) return canonical;
        if (custom(t[1]) != null) return str(custom(t[1]), "id");
        throw new JqlException("Field '" + t[1] + "' does not exist or you do not have permission to view it.");
    }

    /** A custom field named by cf[10000] or by its name, or null. */
    private JsonObject custom(String name) {
        for (JsonObject def : store.customFields) {
            String id = str(def, "id");
            if (name.equalsIgnoreCase(str(def, "name")) || name.equalsIgnoreCase(id) || name.equalsIgnoreCase("cf[" + id.substring(12) + "]")) return def;
        }
        return null;
    }

    // ---- conditions -------------------------------------------------------------------------

    private Predicate<Issue> or() {
        Predicate<Issue> c = and();
        while (keyword("OR")) c = c.or(and());
        return c;
    }

    private Predicate<Issue> and() {
        Predicate<Issue> c = not();
        while (keyword("AND")) c = c.and(not());
        return c;
    }

    private Predicate<Issue> not() {
        if (keyword("NOT")) return not().negate();
        if (punct("(")) {
            Predicate<Issue> c = or();
            if (!punct(")")) throw new JqlException("Error in the JQL Query: expecting ')' but got '" + peek()[1] + "'.");
            return c;
        }
        return clause();
    }

    private Predicate<Issue> clause() {
        String field = field();
        if (keyword("IS")) {
            boolean negate = keyword("NOT");
            if (!keyword("EMPTY") && !keyword("NULL")) throw new JqlException("Expecting EMPTY or NULL after IS but got '" + peek()[1] + "'.");
            Predicate<Issue> empty = i -> isEmpty(field, i);
            return negate ? empty.negate() : empty;
        }
        String op;
        if (keyword("NOT")) {
            if (!keyword("IN")) throw new JqlException("Expecting IN after NOT but got '" + peek()[1] + "'.");
            op = "not in";
        } else if (keyword("IN")) {
            op = "in";
        } else if (peek()[0].equals("O")) {
            op = tokens.get(pos++)[1];
        } else {
            throw new JqlException("Expecting an operator after '" + field + "' but got '" + peek()[1] + "'.");
        }
        List<String> values = new ArrayList<>(); // null entry = EMPTY
        if (op.endsWith("in")) {
            if (!punct("(")) throw new JqlException("Expecting '(' after " + op.toUpperCase(Locale.ROOT) + ".");
            do {
                values.add(literal(field));
            } while (punct(","));
            if (!punct(")")) throw new JqlException("Expecting ')' but got '" + peek()[1] + "'.");
        } else {
            values.add(literal(field));
        }
        char kind = KINDS.getOrDefault(field, 'V');
        boolean negative = op.equals("!=") || op.equals("not in") || op.equals("!~");
        if (kind == 'T') {
            if (!op.equals("~") && !op.equals("!~")) throw unsupported(op, field);
            String[] terms = values.get(0) == null ? new String[0] : words(values.get(0));
            Predicate<Issue> contains = i -> Arrays.stream(terms).allMatch(term -> Arrays.stream(words(text(field, i))).anyMatch(w -> w.startsWith(term)));
            return negative ? contains.negate() : contains;
        }
        if (kind == 'D') {
            if (op.equals("~") || op.equals("!~")) throw unsupported(op, field);
            List<Long> dates = new ArrayList<>();
            for (String v : values) dates.add(v == null ? null : date(field, v));
            return i -> {
                Long d = date(field, i);
                if (op.equals("=") || op.equals("!=") || op.endsWith("in")) {
                    boolean hit = dates.stream().anyMatch(x -> x == null ? d == null : x.equals(d));
                    return negative ? d != null && !hit : hit;
                }
                Long x = dates.get(0);
                if (d == null || x == null) return false;
                switch (op) {
                    case "<": return d < x;
                    case "<=": return d <= x;
                    case ">": return d > x;
                    default: return d >= x;
                }
            };
        }
        if (!op.equals("=") && !op.equals("!=") && !op.endsWith("in")) throw unsupported(op, field);
        check(field, values);
        return i -> {
            List<String[]> have = values(field, i);
            boolean hit = values.stream().anyMatch(v -> v == null ? have.isEmpty() : have.stream().anyMatch(a -> matches(a, v)));
            boolean emptyAsked = values.contains(null);
            return negative ? (emptyAsked ? !have.isEmpty() : !have.isEmpty() && !hit) : hit;
        };
    }

    private static JqlException unsupported(String op, String field) {
        return new JqlException("The operator '" + op + "' is not supported by the '" + field + "' field.");
    }

    /** A value: quoted string, word, EMPTY/NULL (→ null), or function call. */
    private String literal(String field) {
        String[] t = peek();
        if (!t[0].equals("W") && !t[0].equals("S")) throw new JqlException("Expecting a value for '" + field + "' but got '" + t[1] + "'.");
        pos++;
        if (t[0].equals("W") && (t[1].equalsIgnoreCase("EMPTY") || t[1].equalsIgnoreCase("NULL"))) return null;
        if (field.equals("resolution") && t[1].equalsIgnoreCase("Unresolved")) return null;
        if (t[0].equals("W") && punct("(")) {
            while (!punct(")")) {
                if (pos >= tokens.size()) throw new JqlException("Expecting ')' after function arguments.");
                pos++;
            }
            switch (t[1]) {
                case "currentUser": return me == null ? NOBODY : me.name;
                case "now": return "0";
                case "startOfDay": return LocalDate.now(Store.ZONE).toString();
                case "endOfDay": return LocalDate.now(Store.ZONE).toString() + " 23:59";
                default: throw new JqlException("Unable to find JQL function '" + t[1] + "()'.");
            }
        }
        return t[1];
    }

    /** Unknown issue keys and unknown names of projects, statuses, users... are errors, as in Jira. */
    private void check(String field, List<String> values) {
        for (String v : values) {
            if (v == null || v.equals(NOBODY)) continue;
            if (field.equals("key") || field.equals("parent")) {
                if (store.issue(v.toUpperCase(Locale.ROOT)) == null) throw new JqlException("An issue with key '" + v + "' does not exist for field '" + field + "'.");
                continue;
            }
            List<String[]> domain = domain(field);
            if (domain != null && domain.stream().noneMatch(a -> matches(a, v))) {
                throw new JqlException("The value '" + v + "' does not exist for the field '" + field + "'.");
            }
        }
    }

    private static boolean matches(String[] aliases, String value) {
        for (String a : aliases) {
            if (a != null && a.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static String[] words(String text) {
        if (text == null) return new String[0];
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
    }

    private long date(String field, String v) {
        Long relative = Store.relative(v, now);
        if (relative != null) return relative;
        for (String format : DATE_FORMATS) {
            try {
                DateTimeFormatter f = DateTimeFormatter.ofPattern(format);
                return format.contains("HH")
                        ? LocalDateTime.parse(v, f).atZone(Store.ZONE).toInstant().toEpochMilli()
                        : LocalDate.parse(v, f).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                // try the next format
            }
        }
        throw new JqlException("Date value '" + v + "' for field '" + field + "' is invalid. Valid formats include: "
                + "'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd', or a period format e.g. '-5d', '4w 2d'.");
    }

    // ---- issue values -----------------------------------------------------------------------

    private static String str(JsonObject o, String name) {
        return Store.str(o, name);
    }

    private static String[] named(JsonObject o) {
        return new String[] {str(o, "id"), str(o, "name")};
    }

    private String[] user(String name) {
        User u = store.users.get(name);
        return u == null ? new String[] {name} : new String[] {u.name, u.displayName, u.email};
    }

    private String text(String field, Issue i) {
        switch (field) {
            case "summary": return i.summary;
            case "description": return i.description;
            case "environment": return i.environment;
            default:
                StringBuilder sb = new StringBuilder();
                if (field.equals("text")) sb.append(i.summary).append(' ').append(i.description).append(' ').append(i.environment).append(' ');
                i.comments.forEach(c -> sb.append(c.body).append(' '));
                return sb.toString();
        }
    }

    private Long date(String field, Issue i) {
        switch (field) {
            case "created": return i.created;
            case "updated": return i.updated;
            case "resolved": return i.resolved;
            default: return i.duedate == null ? null : LocalDate.parse(i.duedate).atStartOfDay(Store.ZONE).toInstant().toEpochMilli();
        }
    }

    private boolean isEmpty(String field, Issue i) {
        char kind = KINDS.getOrDefault(field, 'V');
        if (kind == 'T') return words(text(field, i)).length == 0;
        if (kind == 'D') return date(field, i) == null;
        return values(field, i).isEmpty();
    }

    /** The issue's values of a field, each as its aliases (id, name, key...). */
    private List<String[]> values(String field, Issue i) {
        List<String[]> out = new ArrayList<>();
        switch (field) {
            case "project": out.add(new String[] {String.valueOf(i.project.id), i.project.key, i.project.name}); break;
            case "key": out.add(new String[] {i.key, String.valueOf(i.id)}); break;
            case "parent": if (i.parent != null) out.add(new String[] {i.parent, String.valueOf(store.issue(i.parent).id)}); break;
            case "issuetype": out.add(named(i.type)); break;
            case "status": out.add(named(i.status)); break;
            case "priority": if (i.priority != null) out.add(named(i.priority)); break;
            case "resolution": if (i.resolution != null) out.add(named(i.resolution)); break;
            case "component": i.components.forEach(c -> out.add(named(c))); break;
            case "fixVersion": i.fixVersions.forEach(v -> out.add(named(v))); break;
            case "affectedVersion": i.versions.forEach(v -> out.add(named(v))); break;
            case "labels": i.labels.forEach(l -> out.add(new String[] {l})); break;
            case "assignee": if (i.assignee != null) out.add(user(i.assignee)); break;
            case "reporter": if (i.reporter != null) out.add(user(i.reporter)); break;
            case "watcher": i.watchers.forEach(w -> out.add(user(w))); break;
            default:
                com.google.gson.JsonElement v = i.custom.get(field);
                if (v == null || v.isJsonNull()) break;
                if (v.isJsonObject()) out.add(new String[] {str(v.getAsJsonObject(), "id"), Store.customText(v)});
                else if (v.getAsJsonPrimitive().isNumber()) out.add(new String[] {v.getAsString(), v.getAsBigDecimal().stripTrailingZeros().toPlainString()});
                else out.add(new String[] {v.getAsString()});
        }
        return out;
    }

    /** All known values of a field (for checks and suggestions), or null when any value goes. */
    List<String[]> domain(String field) {
        List<String[]> out = new ArrayList<>();
        switch (field) {
            case "project": store.projects.values().forEach(p -> out.add(new String[] {String.valueOf(p.id), p.key, p.name})); break;
            case "issuetype": store.issueTypes.forEach(o -> out.add(named(o))); break;
            case "status": store.statuses.forEach(o -> out.add(named(o))); break;
            case "priority": store.priorities.forEach(o -> out.add(named(o))); break;
            case "resolution": store.resolutions.forEach(o -> out.add(named(o))); break;
            case "component": store.projects.values().forEach(p -> p.components.forEach(o -> out.add(named(o)))); break;
            case "fixVersion":
            case "affectedVersion": store.projects.values().forEach(p -> p.versions.forEach(o -> out.add(named(o)))); break;
            case "assignee":
            case "reporter":
            case "watcher": store.users.keySet().forEach(n -> out.add(user(n))); break;
            case "labels": store.issues.values().forEach(i -> i.labels.forEach(l -> out.add(new String[] {l}))); break;
            default: return null;
        }
        return out;
    }

    private Comparator<Issue> sortBy(String field) {
        Function<Issue, Object> key;
        switch (field) {
            case "key": return Comparator.comparing((Issue i) -> i.project.key).thenComparingInt(i -> Integer.parseInt(i.key.substring(i.key.lastIndexOf('-') + 1)));
            case "priority": key = i -> i.priority == null ? null : -store.priorities.indexOf(i.priority); break;
            case "status": key = i -> store.statuses.indexOf(i.status); break;
            case "summary": key = i -> i.summary; break;
            case "assignee": key = i -> i.assignee; break;
            case "reporter": key = i -> i.reporter; break;
            case "issuetype": key = i -> str(i.type, "name"); break;
            case "project": key = i -> i.project.key; break;
            case "created":
            case "updated":
            case "resolved":
            case "due": key = i -> date(field, i); break;
            default: throw new JqlException("Field '" + field + "' does not support sorting.");
        }
        @SuppressWarnings("unchecked")
        Comparator<Object> natural = (a, b) -> ((Comparable<Object>) a).compareTo(b);
        return Comparator.comparing(key, Comparator.nullsLast(natural));
    }

    // ---- autocomplete -----------------------------------------------------------------------

    /** jql/autocompletedata: the fields, functions and reserved words this evaluator knows. */
    static JsonObject autocompleteData(Store store) {
        JsonArray fields = new JsonArray(), functions = new JsonArray();
        KINDS.forEach((name, kind) -> fields.add(fieldData(name, name, kind)));
        store.customFields.forEach(def -> fields.add(fieldData(str(def, "name"), "cf[" + str(def, "id").substring(12) + "]", 'V')));
        for (String f : FUNCTIONS) {
            String type = f.equals("currentUser") ? "com.atlassian.crowd.embedded.api.User" : "java.util.Date";
            functions.add(obj("value", f + "()", "displayName", f + "()", "isList", false, "types", strings(List.of(type))));
        }
        return obj("visibleFieldNames", fields, "visibleFunctionNames", functions, "jqlReservedWords", strings(RESERVED));
    }

    private static JsonObject fieldData(String name, String value, char kind) {
        List<String> ops = kind == 'T' ? List.of("~", "!~", "is", "is not")
                : kind == 'D' ? List.of("=", "!=", ">", ">=", "<", "<=", "in", "not in", "is", "is not") : List.of("=", "!=", "in", "not in", "is", "is not");
        String type = kind == 'T' ? "java.lang.String" : kind == 'D' ? "java.util.Date" : "java.lang.Object";
        return obj("value", value, "displayName", name, "orderable", ORDERABLE.contains(value), "searchable", true,
                "operators", strings(ops), "types", strings(List.of(type)));
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** jql/autocomplete: known values of a field with an alias starting with the typed text. */
    static JsonArray suggest(Store store, String fieldName, String typed) {
        JsonArray out = new JsonArray();
        String field = ALIASES.get(fieldName == null ? "" : fieldName.toLowerCase(Locale.ROOT));
        List<String[]> domain = field == null ? null : new Jql("", store, null).domain(field);
        if (domain == null) return out;
        String prefix = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> seen = new ArrayList<>();
        for (String[] aliases : domain) {
            // project: {id, key, name}; users: {name, displayName, email}; labels: {label}; others: {id, name}
            boolean project = field.equals("project"), user = "assignee reporter watcher".contains(field);
            String value = project ? aliases[1] : user || aliases.length == 1 ? aliases[0] : aliases[1];
            boolean hit = Arrays.stream(aliases).anyMatch(a -> a != null && a.toLowerCase(Locale.ROOT).startsWith(prefix));
            if (!hit || seen.contains(value)) continue;
            seen.add(value);
            out.add(obj("value", value.contains(" ") ? "\"" + value + "\"" : value,
                    "displayValue", project ? aliases[2] + " (" + value + ")" : user ? aliases[1] + " - " + aliases[2] + " (" + value + ")" : value));
        }
        return out;
    }
}
