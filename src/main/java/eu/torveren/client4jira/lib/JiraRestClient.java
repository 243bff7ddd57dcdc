/*
 * Wraps an issue tracker's REST API for an Android app: each public method builds a request URL
 * from baseUrl, attaches a JSON body where needed, runs the request, and maps the reply into json
 * model objects. Requests go through one of two executors. executeRequest parses the body into a
 * JsonElement and fails on any status other than the expected one. executeForStatus returns the
 * status code and throws only on 400. createIssue and getActivity handle their responses
 * themselves. Connection settings (baseUrl, authHeader, username, version) are fixed at
 * construction and shared by all calls, while every request opens and closes its own
 * ConnectionClient. Checked exceptions escape undeclared through sneakyThrow.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.util.JsonWriter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.torveren.client4jira.json.JqlAutocompleteData;
import eu.torveren.client4jira.json.JqlAutocompleteField;
import eu.torveren.client4jira.json.JsonAttachment;
import eu.torveren.client4jira.json.JsonComment;
import eu.torveren.client4jira.json.JsonComponent;
import eu.torveren.client4jira.json.JsonField;
import eu.torveren.client4jira.json.JsonFieldMeta;
import eu.torveren.client4jira.json.JsonFilter;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonIssueLink;
import eu.torveren.client4jira.json.JsonIssueLinkType;
import eu.torveren.client4jira.json.JsonIssueTransitions;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonIssueWatchers;
import eu.torveren.client4jira.json.JsonIssueWorklog;
import eu.torveren.client4jira.json.JsonMetaFields;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonProjectInfo;
import eu.torveren.client4jira.json.JsonResolution;
import eu.torveren.client4jira.json.JsonSearchRequest;
import eu.torveren.client4jira.json.JsonSearchResult;
import eu.torveren.client4jira.json.JsonServerInfo;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.json.JsonVersion;
import eu.torveren.client4jira.json.type.JiraCalendarParser;
import eu.torveren.client4jira.json.type.JiraDateParser;
import eu.torveren.client4jira.json.gson.IssueParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class JiraRestClient {

	/**
	 * A single shared instance with status 417, thrown by executeRequest whenever reading a
	 * response runs out of memory, so callers see an HTTP-style exception instead of an Error.
	 */
	private static final HttpResponseException OUT_OF_MEMORY_ERROR = new HttpResponseException(417,"Out of memory");
	/**
	 * The connection constructor always leaves this ending in "/", because every builder appends a
	 * relative prefix such as "rest/api/latest/" directly to it.
	 */
	public String baseUrl;
	/**
	 * Stays null when no user name is given; then no Authorization header is sent on any request.
	 */
	private String authHeader = null;
	/**
	 * Major server version, 4 unless the connection constructor parses another; read only by
	 * isVersionAtLeast6.
	 */
	private int version = 4;
	private String username;
	private final Context		context;
	/**
	 * Plain mapper for replies that need no custom type handling.
	 */
	private final Gson			gson;
	/**
	 * Applies IssueParser to every JsonIssue it meets, including issues nested inside search
	 * results.
	 */
	private final Gson			issueGson;
	/**
	 * Parses Calendar and Date members with the custom parsers; used for comments, worklogs and
	 * attachments.
	 */
	private final Gson			dateGson;
	
	/**
	 * Only sets up the three mappers; baseUrl, authHeader and username stay unset here and version
	 * keeps 4.
	 */
	public JiraRestClient(final Context context) {
		gson = new Gson();
		this.context = context;
		final GsonBuilder issueGsonBuild = new GsonBuilder();
		issueGsonBuild.registerTypeAdapter(JsonIssue.class, new IssueParser());
		issueGson = issueGsonBuild.create();
		final GsonBuilder dateGsonBuild = new GsonBuilder();
		dateGsonBuild.registerTypeAdapter(Calendar.class, new JiraCalendarParser());
		dateGsonBuild.registerTypeAdapter(Date.class, new JiraDateParser());
		dateGson = dateGsonBuild.create();
	}

	/**
	 * Constructor with connection parameters.
	 */
	public JiraRestClient(Context context, String baseUrl, String userName, String password, String version) {
		this(context);
		// Only baseUrl is required; user name, password and version may each be null.
		if (baseUrl == null) throw new NullPointerException("URL is null");
		
		// A base ending in "/jira" becomes ".../jira/", so later concatenation yields
		// ".../jira/rest/api/latest/...".
		this.baseUrl = (!baseUrl.endsWith("/")) ? baseUrl + "/" : baseUrl;
		// A null or blank user name means anonymous access. Otherwise the header is "Basic " plus
		// Base64 of "name:password", and NO_WRAP keeps the encoding on one line as a header value
		// requires.
		if (userName != null && !userName.trim().isEmpty()) {
			authHeader = "Basic " + Base64.encodeToString((userName+":"+password).getBytes(), Base64.NO_WRAP);
			this.username = userName;
		}
		if (version != null) {
			try {
				// The major version is the text before the first dot: "6.4.1" gives 6 and "10.0"
				// gives 10.
				this.version = Integer.valueOf( version.substring(0, version.indexOf(".")) );
			} catch (Exception e) {
				// Reached when there is no dot ("7" makes substring(0, -1) throw) or the prefix is
				// not a number. Only a leading 5, 6 or 7 is then recognised; anything else keeps
				// 4.
				JiraLog.error("Failed to parse version");
				if (version.startsWith("5")) {
					this.version = 5;
				} else if (version.startsWith("6")) {
					this.version = 6;
				} else if (version.startsWith("7")) {
					this.version = 7;
				}
			}
		}
	}

	private JsonElement executeRequest(HttpUriRequest request) {
		// Most GET and POST calls expect a plain 200.
		return executeRequest(request, 200);
	}

	/**
	 * Executes a request, handles errors and returns a JsonElement with the result.
	 * do NOT call this on the main thread
	 */
	private JsonElement executeRequest(HttpUriRequest request, final int expectedHttpStatusCode) {
		try {
			final long start = System.currentTimeMillis();
			JsonElement response = null;
			// A new client per call, closed in the finally block below, so no connection is
			// carried between requests.
			ConnectionClient targetClient = new ConnectionClient(context);
			targetClient.getConnectionManager().closeExpiredConnections();
			InputStream in = null;
			try {
				request.addHeader("Content-Type", "application/json; charset=UTF-8");
				request.setHeader("Accept-Encoding", "gzip, deflate");
				if (authHeader != null) request.addHeader("Authorization", authHeader);
				JiraLog.debug("Making request to: ", request.getURI());
				// Together with the Accept-Encoding header this lets the server compress the
				// reply; getUngzippedContent below decodes it when it is compressed.
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
				try {
					final HttpResponse serverResponse = targetClient.execute(request);
					int code = serverResponse.getStatusLine().getStatusCode();
					JiraLog.verbose("Response code: "+code);
					JiraLog.debug("Response in: "+(System.currentTimeMillis()-start)+"ms");

					// Any status other than the expected one fails; for example, a 200 fails where
					// 201 is expected. In Apache HttpClient, HttpResponseException is an
					// IOException, so it passes through the IOException branch below unchanged.
					if (code != expectedHttpStatusCode) {
						JiraLog.error("Failed http request ", code);
						throw new HttpResponseException(code, serverResponse.getStatusLine().getReasonPhrase());
					}

					in = AndroidHttpClient.getUngzippedContent(serverResponse.getEntity());
					final Reader reader = new InputStreamReader(in);
					// Only a generic JsonElement tree is built here; the typed mapping happens in
					// each caller with the mapper it needs.
					response = new Gson().fromJson(reader, JsonElement.class);
					JiraLog.debug("Finished in: "+(System.currentTimeMillis()-start)+"ms");
				} catch (OutOfMemoryError e) {
					throw OUT_OF_MEMORY_ERROR;
				} catch (IOException e) {
					// A certificate rejection arrives as the cause of an IOException. It is
					// rethrown as a new UntrustedCertificateException carrying the same
					// certificates, so callers can catch it directly.
					if (e.getCause() instanceof UntrustedCertificateException) throw new UntrustedCertificateException(((UntrustedCertificateException) e.getCause()).getCertificates());
					else throw e;
				} catch (Exception e) {
					JiraLog.logThrowable(e);
					throw new HttpResponseException(420, "Failed to get data from server");
				}
			} finally {
				// Runs on success and on failure: it closes the stream first, then the client. A
				// failed stream close is only logged and does not replace the original outcome.
				if (in != null) {
					try { in.close();
					} catch (Exception e) {
						JiraLog.errorWithThrowable("Failed ot close input stream",e);
					}
				}
				JiraLog.debug("Closing client");
				targetClient.close();
			}
			return response;
		} catch (Throwable t) {
			// Rethrows any throwable unchanged, including checked ones, without this method
			// declaring them.
			throw JiraRestClient.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Executes a request and returns the http status code.
	 * A 400 response is thrown as a JiraApiException.
	 * Do NOT call this on the main thread.
	 * @return The http status code.
	 */
	private int executeForStatus(HttpUriRequest request) {
		try {
			final long start = System.currentTimeMillis();
			// Unlike executeRequest, this does not first close expired connections, and it adds an
			// Accept header asking for JSON.
			ConnectionClient targetClient = new ConnectionClient(context);
			request.addHeader("Content-Type", "application/json; charset=UTF-8");
			request.setHeader("Accept-Encoding", "gzip, deflate");
			request.addHeader("Accept", "application/json");
			if (authHeader != null) request.addHeader("Authorization", authHeader);
			JiraLog.verbose("Making request to: ", request.getURI());
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
			int code;
			try {
				final HttpResponse serverResponse = targetClient.execute(request);
				code = serverResponse.getStatusLine().getStatusCode();
				JiraLog.debug("Response code " + code + " in: "+(System.currentTimeMillis()-start)+"ms");
				// Only 400 counts as a failure here. Every other status, such as 204, 404 or 500,
				// is returned for the caller to interpret.
				if (code == 400) {
					InputStream in = null;
					JsonElement el = null;
					try {
						in = AndroidHttpClient.getUngzippedContent(serverResponse.getEntity());
						final Reader reader = new InputStreamReader(in);
						el = new Gson().fromJson(reader, JsonElement.class);
					} catch (Exception e) { 
						targetClient.close();
						JiraLog.logThrowable(e);
						throw new HttpResponseException(503, "Failed to get data from server");
					} finally {
						if (in != null) {
							try { in.close();
							} catch (Exception e) {}
						}
						targetClient.close();
					}
					JiraLog.error(el);
					throw new JiraApiException(el);
				}
			} catch (IOException e) {
				targetClient.close();
				if (e.getCause() instanceof UntrustedCertificateException) throw new UntrustedCertificateException(((UntrustedCertificateException) e.getCause()).getCertificates());
				else throw e;
			} finally {
				// Closes the client on every path, whether or not an earlier branch already closed
				// it.
				targetClient.close();
			}
			JiraLog.debug("Finished in: "+(System.currentTimeMillis()-start)+"ms");
			// Reached only for statuses other than 400.
			return code;
		} catch (Throwable t) {
			throw JiraRestClient.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * return a list of all JIRA projects available from the server.
	 * do NOT call from main thread
	 */
	public List<JsonProjectHeader> getProjects() throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("project"));
		// Any reply that is not a JSON array, including a null element, yields null instead of a
		// list. The other list getters below follow the same pattern.
		if (element instanceof JsonArray) {
			// The token supplies the generic List type that Gson needs to map each element.
			final Type listType = new ProjectHeaderListToken(this).getType();
			return gson.fromJson(element, listType);
		} else {
			return null;
		}
	}

	public JsonProjectInfo getProject(String projectKey) {
		JsonElement element = executeRequest(buildGet("project/"+projectKey));
		// Unlike the list getters, there is no shape check here; whatever Gson maps from the reply
		// is returned.
		return gson.fromJson(element, JsonProjectInfo.class);

	}

	public List<JsonPriority> getPriorities() throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("priority"));
		if (element instanceof JsonArray) {
			final Type listType = new PriorityListToken(this).getType();
			return gson.fromJson(element, listType);
		} else {
			return null;
		}
	}

	public List<JsonResolution> getResolutions() throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("resolution"));
		if (element instanceof JsonArray) {
			final Type listType = new ResolutionListToken(this).getType();
			return gson.fromJson(element, listType);
		} else {
			return null;
		}
	}

	public List<JsonStatus> getStatuses() throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("status"));
		if (element instanceof JsonArray) {
			// Uses StatusListAltToken, while getProjectStatuses maps its reply with
			// StatusListToken.
			final Type listType = new StatusListAltToken(this).getType();
			return gson.fromJson(element, listType);
		} else {
			return null;
		}
	}

	private HttpGet buildGet(final String url) {
		// Resolves under the default prefix with no query; for example, "priority" gives baseUrl +
		// "rest/api/latest/priority".
		return buildGetUrl(null, url, null);
	}

	private HttpGet buildGetWithQuery(final String url, final String query) {
		// The query is appended after "?" exactly as given, without encoding; getIssue, for
		// example, passes "fields=*all&expand=changelog".
		return buildGetUrl(null, url, query);
	}

	/**
	 * Builds a HttpGet request based on given params.
	 * @param baseUrl the baseUrl to call. If null will use default
	 * @param path path of the request
	 * @param query the query part of the request. If null not added at all.
	 */
	private HttpGet buildGetUrl(String baseUrl, String path, String query) {
		// Null selects the default API prefix; getJqlAutocompleteFields passes "rest/api/1.0/"
		// instead.
		if (baseUrl == null) baseUrl = "rest/api/latest/";
		String url = this.baseUrl + baseUrl + path;
		if (query != null) {
			url += "?" + query;
		}
		return new HttpGet(url);
	}

	private HttpGet buildEncodedGet(final String url, final String...queries) {
		String out;
		// A url starting with "http" in any letter case (so https as well) is used as an absolute
		// address; anything else is placed under the default API prefix.
		if (!url.toLowerCase().startsWith("http")) out = baseUrl + "rest/api/latest/" + url;
		else out = url;

		if (queries != null) {
			// With a "%SEARCH%" placeholder, only the first query is substituted, unencoded.
			// Otherwise every query is URI-encoded and appended in order; for example, path
			// "user/search?username=" with query "a b" gives "...user/search?username=a%20b".
			if (out.contains("%SEARCH%")) {
				out = out.replace("%SEARCH%", queries[0]);
			} else {
				for (String s : queries) {
					out = out.concat(Uri.encode(s));
				}
			}
		}

		return new HttpGet(out);
	}

	private HttpDelete buildDelete(String path) {
		// The path may carry its own query string, as removeWatcher's "?username=" does.
		String pathTx = baseUrl + "rest/api/latest/" + path;
		return new HttpDelete(pathTx);
	}

	private HttpPost buildPost(String path, Object... params) {
		String pathTx = baseUrl + "rest/api/latest/" + path;
		if (params != null) {
			// Each extra param becomes its own path segment; for example, buildPost("issue",
			// "K-1") gives ".../rest/api/latest/issue/K-1".
			for (Object obj : params) pathTx += "/" + obj;
		}
		return new HttpPost(pathTx);
	}

	private HttpPut buildPut(String path, Object... params) {
		String pathTx = baseUrl + "rest/api/latest/" + path;
		if (params != null) {
			for (Object obj : params) pathTx += "/" + obj;
		}
		return new HttpPut(pathTx);
	}

	/**
	 * Perform a jql based issue search.
	 * do NOT call from main thread
	 * @param jql the jql search string or issue task key
	 * @param pagination the startAt, 0 based index
	 */
	public JsonSearchResult searchIssues(final String jql, final Integer pagination, final boolean fetchFields, final boolean fetchHistory) {
		final HttpPost req = buildPost("search");
		final JsonSearchRequest body = new JsonSearchRequest();
		body.jql = jql;
		// "*all" requests every field. Without fetchFields, fields stays null and Gson omits null
		// members by default, so the server picks its default fields. History is only requested
		// together with fields.
		if (fetchFields) {
			body.fields = new HashSet<String>();
			body.fields.add("*all");
			if (fetchHistory) {
				body.expand = new HashSet<String>();
				body.expand.add("changelog");
			}
		}
		// A null pagination leaves startAt at the request object's own default.
		if (pagination != null) body.startAt = pagination;

		final String strBody = gson.toJson(body);
		req.setEntity(buildJsonEntity(strBody));
		JiraLog.verbose("Search JSON: ", strBody);
		final JsonElement resp = executeRequest(req);
		JiraLog.debug(resp);
		// issueGson is used so that each issue in the result is built by IssueParser.
		return issueGson.fromJson(resp, JsonSearchResult.class);
	}

	/**
	 * Perform a jql based issue search just fetching the issue keys.
	 * do NOT call from main thread
	 */
	public JsonSearchResult searchIssueKeys(final String jql) throws IOException, UntrustedCertificateException {
		final HttpPost req = buildPost("search");
		final JsonSearchRequest body = new JsonSearchRequest();
		body.jql = jql;
		body.fields = new HashSet<String>();
		// Requesting only the key field keeps the reply small.
		body.fields.add("key");

		final String strBody = gson.toJson(body);
		req.setEntity(buildJsonEntity(strBody));
		JiraLog.verbose("Search JSON: ", strBody);
		final JsonElement resp = executeRequest(req);
		JiraLog.debug(resp);
		return issueGson.fromJson(resp, JsonSearchResult.class);
	}

	/**
	 * fetches details for a single issue.
	 * do NOT call from main thread
	 */
	public JsonIssue getIssue(final String issueKey, final boolean fetchHistory) throws IOException, UntrustedCertificateException {
		JiraLog.verbose("Fetching issue info: ", issueKey);
		// fetchHistory true gives "fields=*all&expand=changelog"; false gives just "fields=*all".
		final String query = new StringBuilder("fields=*all").append(fetchHistory?"&expand=changelog":"").toString();
		final JsonElement el = executeRequest(buildGetWithQuery("issue/" + issueKey, query));
		JiraLog.debug("Result issue info: ", el);
		return issueGson.fromJson(el, JsonIssue.class);
	}

	/**
	 * Fetches only the history for a single issue.
	 * do NOT call from main thread
	 */
	public JsonIssue getIssueHistory(final String issueKey) {
		JiraLog.verbose("Fetching issue history: ", issueKey);
		// Builds "fields=changelog&expand=changelog", so the reply carries the expanded history
		// and little else.
		final String query = new StringBuilder("fields=changelog").append("&expand=changelog").toString();
		final JsonElement el = executeRequest(buildGetWithQuery("issue/" + issueKey, query));
		JiraLog.debug("Result issue info: ", el);
		return issueGson.fromJson(el, JsonIssue.class);
	}

	public JsonServerInfo getServerInfo() throws IOException, UntrustedCertificateException {
		final JsonElement el = executeRequest(buildGet("serverInfo"));
		return gson.fromJson(el, JsonServerInfo.class);
	}

	public String getAuthHeader() {
		return authHeader;
	}
	
	public boolean isVersionAtLeast6() {
		// A client built without a version keeps 4 and so counts as below 6.
		return version >= 6;
	}

	public List<JsonIssueType> getIssueTypes() throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("issuetype"));
		if (element instanceof JsonArray) {
			final Type listType = new IssueTypeListToken(this).getType();
			return gson.fromJson(element,listType);
		} else {
			return null;
		}
	}

	public List<JsonIssueLinkType> getIssueLinkTypes() {
		// Link types arrive wrapped in an object under "issueLinkTypes". A reply that is not an
		// object makes getAsJsonObject throw, while a missing or non-array member yields null.
		final JsonObject el = executeRequest(buildGet("issueLinkType")).getAsJsonObject();
		if (el.has("issueLinkTypes") && el.get("issueLinkTypes") instanceof JsonArray) {
			final Type listType = new IssueLinkTypeListToken(this).getType();
			return gson.fromJson(el.get("issueLinkTypes"), listType);
		} else {
			return null;
		}
	}

	public List<JsonVersion> getProjectVersions(String projectKey) throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("project/"+projectKey+"/versions"));
		if (element instanceof JsonArray) {
			final Type listType = new VersionListToken(this).getType();
			return gson.fromJson(element, listType);
		} else {
			return null;
		}
	}

	public JsonIssueWatchers getWatchers(String issueKey) throws IOException, UntrustedCertificateException {
		final JsonElement element = executeRequest(buildGet("issue/"+issueKey+"/watchers"));
		final JsonIssueWatchers result = gson.fromJson(element, JsonIssueWatchers.class);
		// The key is copied from the argument so the result records which issue it belongs to.
		result.key = issueKey;
		return result;
	}

	List<JsonFilter> getFavouriteFilters() {
		final JsonElement el = executeRequest(buildGet("filter/favourite"));
		if (el instanceof JsonArray) {
			final Type listType = new FilterListToken(this).getType();
			return gson.fromJson(el, listType);
		} else {
			return null;
		}
	}

	public int modifyWatcher(String issueKey, short mode) {
		final String url = "issue/"+issueKey+"/watchers";
		final HttpUriRequest request;
		// mode 1 removes the current user from the watchers, any other mode adds them
		if (mode == 1) request = buildDelete(url+"?username="+username);
		else {
			// Gson serialises a String as a quoted JSON string; for example, user1 is sent as the
			// four-character name in double quotes.
			final String body = new Gson().toJson(username);
			JiraLog.verbose("username ", username);
			JiraLog.verbose("el ", body);
			request = buildPost(url);

			((HttpPost)request).setEntity(buildJsonEntity(body));
		} 
		// Returns the status; only a 400 throws.
		return executeForStatus(request);
	}

	/**
	 * Sends the same request as modifyWatcher's add branch, but for any user name rather than the
	 * client's own.
	 */
	public int addWatcher(final String issueKey, final String username) {
		final String url = "issue/"+issueKey+"/watchers";
		final String body = new Gson().toJson(username);
		final HttpPost post = buildPost(url);
		post.setEntity(buildJsonEntity(body));
		return executeForStatus(post);
	}

	public int removeWatcher(final String issueKey, final String username) {
		final String url = "issue/"+issueKey+"/watchers";
		// The user name is placed in the query without encoding.
		return executeForStatus(buildDelete(url+"?username="+username));
	}

	public JsonUser getCurrentUser() {
		// Uses the user name given at construction.
		return gson.fromJson(executeRequest(buildGet("user?username="+this.username)), JsonUser.class);
	}

	public JsonComment addComment(final String issueKey, final String comment) {
		final HttpPost req = buildPost("issue/"+issueKey+"/comment");
		req.setEntity(buildCommentEntity(comment));
		// Creating a comment must answer 201 (SC_CREATED); any other status throws.
		final JsonElement el = executeRequest(req,HttpStatus.SC_CREATED);
		return dateGson.fromJson(el, JsonComment.class);
	}

	public JsonComment updateComment(final String issueKey, final long commentId, final String comment) {
		final HttpPut req = buildPut("issue/"+issueKey+"/comment/"+commentId);
		req.setEntity(buildCommentEntity(comment));
		// An edit must answer 200; dateGson maps the comment's date members.
		final JsonElement el = executeRequest(req,HttpStatus.SC_OK);
		return dateGson.fromJson(el, JsonComment.class);
	}

	private StringEntity buildCommentEntity(String comment) {
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			// JsonWriter escapes quotes, backslashes and newlines in the text, producing {"body":
			// ...} with two-space indentation.
			final JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.setIndent("  ");

			writer
			.beginObject()
			.name("body").value(comment)
			.endObject();

			// Closing flushes the writer; reading os before this could give an incomplete body.
			writer.close();
			return new StringEntity(os.toString("UTF-8"),"UTF-8");
		} catch (IOException e) {
			throw JiraRestClient.<RuntimeException>sneakyThrow(e);
		}		
	}

	/**
	 * Wraps an already serialised JSON string as a UTF-8 entity with a JSON content type. The
	 * string is not checked for validity.
	 */
	private StringEntity buildJsonEntity(String strBody) {
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			writer.write(strBody);
			// Closing flushes the OutputStreamWriter; without it os could still be empty.
			writer.close();
			final StringEntity ent = new StringEntity(os.toString("UTF-8"),"UTF-8");
			ent.setContentType("application/json; charset=UTF-8");
			ent.setContentEncoding("UTF-8");
			return ent;
		} catch (IOException e) {
			throw JiraRestClient.<RuntimeException>sneakyThrow(e);
		}
	}

	public int deleteComment(final String issueKey, final long commentId) {
		return executeForStatus(buildDelete("issue/"+issueKey+"/comment/"+commentId));
	}

	public List<JsonUser> getAssignableUsers(final String projectKey) {
		final JsonElement el = executeRequest(buildGet("user/assignable/search?project="+projectKey));
		if (el instanceof JsonArray) {
			final Type listType = new UserListTypeToken(this).getType();
			return gson.fromJson(el, listType);
		} else {
			return null;
		}
	}

	public List<JsonStatus> getProjectStatuses(final String projectKey) {
		final JsonElement el = executeRequest(buildGet("project/"+projectKey+"/statuses"));
		if (el instanceof JsonArray) {
			// Maps with StatusListToken, unlike getStatuses.
			final Type listType = new StatusListToken(this).getType();
			return gson.fromJson(el, listType);
		} else {
			return null;
		}
	}

	public List<JsonComponent> getProjectComponents(final String projectKey) throws IOException, UntrustedCertificateException {
		final JsonElement el = executeRequest(buildGet("project/"+projectKey+"/components"));
		if (el instanceof JsonArray) {
			final Type listType = new ComponentListToken(this).getType();
			return gson.fromJson(el, listType);
		} else {
			return null;
		}
	}

	public int assignIssue(final String issueKey, final String username) {
		try {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.setIndent("  ");

			// The body is {"name": username}.
			writer.beginObject()
			.name("name").value(username).endObject();

			writer.close();
			JiraLog.debug("JSON : ",os.toString());
			final HttpPut req = buildPut("issue/"+issueKey+"/assignee");
			// No content type is set on this entity; the Content-Type header added by
			// executeForStatus covers it.
			req.setEntity(new StringEntity(os.toString("UTF-8"),"UTF-8"));
			return executeForStatus(req);
		} catch (IOException e) {
			throw JiraRestClient.<RuntimeException>sneakyThrow(e);
		}
	}

	public int addWorklog(String issueKey, String json) {
		final HttpPost req = buildPost("issue/"+issueKey+"/worklog");
		// The json is sent as given; the caller builds the whole worklog body.
		req.setEntity(buildJsonEntity(json));
		return executeForStatus(req);
	}

	public JsonIssueWorklog getWorklogs(final String issueKey, final int pagination) {
		final HttpGet req = buildGet("issue/"+issueKey+"/worklog");
		final JsonIssueWorklog query = new JsonIssueWorklog();
		query.startAt = 20;
		req.setHeader("maxResults","20");
		final JsonElement result = executeRequest(req);
		// dateGson maps the worklog date members.
		return dateGson.fromJson(result,JsonIssueWorklog.class);
	}

	public JsonIssueTransitions getTransitions(final String issueKey, final boolean includeFields) throws IOException, UntrustedCertificateException {
		final StringBuilder query = new StringBuilder().append("issue/").append(issueKey).append("/transitions");
		// With includeFields, each transition is expanded with its field metadata.
		if (includeFields) query.append("?expand=transitions.fields");
		final JsonElement el = executeRequest(buildGet(query.toString()));
		return gson.fromJson(el,JsonIssueTransitions.class);
	}

	public JsonIssueTransitions getTransitionById(final String issueKey, final long transId) throws IOException, UntrustedCertificateException {
		final StringBuilder query = new StringBuilder().append("issue/").append(issueKey).append("/transitions?transitionId=");
		// For example, transId 21 on issue K-1 gives
		// "issue/K-1/transitions?transitionId=21&expand=transitions.fields".
		query.append(transId).append("&expand=transitions.fields");
		final JsonElement el=  executeRequest(buildGet(query.toString()));
		return gson.fromJson(el, JsonIssueTransitions.class);
	}

	public List<JsonFieldMeta> getFields() {
		final JsonElement el = executeRequest(buildGet("field"));
		if (el instanceof JsonArray) {
			final Type type = new FieldMetaListToken(this).getType();
			return gson.fromJson(el, type);
		} else {
			return null;
		}
	}

	public JsonObject fetchJsonObject(final String url, final CharSequence query) {
		// A null query skips the request and returns null; a reply that is not a JSON object makes
		// getAsJsonObject throw.
		if (query != null) {
			JiraLog.verbose("Fetching from ", url, " [query for: ", query, "]");
			return executeRequest(buildEncodedGet(url,query.toString())).getAsJsonObject();
		} else {
			return null;
		}
	}

	public JsonArray fetchJsonArray(final String url, final CharSequence query) {
		// A null query skips the request and returns null; a reply that is not a JSON array makes
		// getAsJsonArray throw.
		if (query != null) {
			JiraLog.verbose("Fetching from ", url, " [query for: ", query, "]");
			return executeRequest(buildEncodedGet(url,query.toString())).getAsJsonArray();
		} else {
			return null;
		}
	}

	public JsonMetaFields getCreateMeta(String projectKeys, String issueTypeIds) throws IOException, UntrustedCertificateException {
		final JsonElement el = executeRequest(
				buildGet(	"issue/createmeta?projectKeys="+projectKeys+
						"&issuetypeIds="+issueTypeIds+
						"&expand=projects.issuetypes.fields"));
		JsonMetaFields ret = null;
		//cut out the metadata we want.
		try {
			// Only the first project and its first issue type are used. Empty arrays, missing
			// members or a mapping failure all land in the catch below and leave ret null.
			final JsonArray projects = el.getAsJsonObject().getAsJsonArray("projects");
			final JsonObject projectTypes = projects.get(0).getAsJsonObject().get("issuetypes").getAsJsonArray().get(0).getAsJsonObject();
			ret = gson.fromJson(projectTypes,JsonMetaFields.class);
			// Stops at the first "assignee" entry; the autocomplete URLs of other fields stay as
			// the server sent them.
			for (Map.Entry<String, JsonField> field :ret.fields.entrySet()) {
				if (field.getKey().equals("assignee")) {
					final Uri url = Uri.parse(field.getValue().autoCompleteUrl);
					// The assignee autocomplete URL is rebuilt from scheme, host, port and path with
					// project and an empty username parameter, so the typed text can be appended
					// directly.
					field.getValue().autoCompleteUrl = url.getScheme()+"://"+url.getEncodedAuthority()+url.getPath()+"?project="+projectKeys+"&username=";
					break;
				}	
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller receives null rather than an exception.
			JiraLog.logThrowable(e);
		}
		return ret;
	}

	public JsonMetaFields getEditMeta(String issueKey) throws IOException, UntrustedCertificateException {
		final JsonElement el = executeRequest(buildGet("issue/"+issueKey+"/editmeta"));
		// Edit metadata is mapped whole, without the trimming getCreateMeta applies.
		return gson.fromJson(el, JsonMetaFields.class);
	}

	public int updateIssue(final String issueKey, final String body) {
		final HttpPut req = buildPut("issue/" + issueKey);
		req.setEntity(buildJsonEntity(body));
		return executeForStatus(req);
	}

	public int transitionIssue(final String issueKey, final String postBody) {
		// The expand query is also sent on this POST.
		final HttpPost post = buildPost("issue/" + issueKey + "/transitions?expand=transitions.fields");
		post.setEntity(buildJsonEntity(postBody));
		return executeForStatus(post);
	}

	public JsonElement createIssue(final String createBody) throws IOException, UntrustedCertificateException, JiraApiException {
		try {
			// Handles the response itself rather than using executeRequest, because 200 and 201
			// both count as success and a 400 body must be parsed into a JiraApiException.
			final HttpPost post = buildPost("issue");
			post.setEntity(buildJsonEntity(createBody));
			
			HttpResponse serverResponse = null;
			JsonElement response = null;
			ConnectionClient targetClient = new ConnectionClient(context);
			targetClient.getConnectionManager().closeExpiredConnections();
			InputStream in = null;
			post.addHeader("Content-Type", "application/json; charset=UTF-8");
			post.setHeader("Accept-Encoding", "gzip, deflate");
			if (authHeader != null) post.addHeader("Authorization", authHeader);
			JiraLog.verbose("Making request to: ", post.getURI());
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
			try {
				serverResponse = targetClient.execute(post);
			} catch (IOException e) {
				// A certificate rejection wrapped in an IOException is unwrapped into a new
				// UntrustedCertificateException; other IOExceptions pass on unchanged.
				if (e.getCause() instanceof UntrustedCertificateException) throw new UntrustedCertificateException(((UntrustedCertificateException) e.getCause()).getCertificates());
				else throw e;
			}
			final int code = serverResponse.getStatusLine().getStatusCode();
			// 200, 201 and 400 go on to body parsing; any other status closes the client and
			// throws an HttpResponseException with that code.
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_CREATED && code != HttpStatus.SC_BAD_REQUEST) {
				targetClient.close();
				throw new HttpResponseException(code, serverResponse.getStatusLine().getReasonPhrase());
			}

			in = AndroidHttpClient.getUngzippedContent(serverResponse.getEntity());
			final Reader reader = new InputStreamReader(in);
			try {
				// A body that cannot be read or parsed becomes a 503.
				response = new Gson().fromJson(reader, JsonElement.class);
			} catch (Exception e) {
				targetClient.close();
				JiraLog.logThrowable(e);
				throw new HttpResponseException(503, "Failed to get data from server");
			}
			targetClient.close();
			// The body is fully read before the 400 check, so the server's error object travels
			// inside the exception.
			if (code == HttpStatus.SC_BAD_REQUEST) throw new JiraApiException(response);
			return response;
		} catch (Throwable t) {
			// Rethrows checked exceptions undeclared, as in executeRequest.
			throw JiraRestClient.<RuntimeException>sneakyThrow(t);
		}
	}

	public InputStream getActivity(String queryStr) {
		try {
			final ConnectionClient targetClient = new ConnectionClient(context);
			// Normalises the query: null becomes empty, spaces turn into "+", and a leading "&" is
			// added when missing. For example, "streams=key IS K" becomes "&streams=key+IS+K".
			if (queryStr == null) queryStr = "";
			else if (queryStr.startsWith("&")) queryStr = queryStr.replaceAll(" ","+");
			else queryStr = "&"+queryStr.replaceAll(" ","+");
			// Lies directly under baseUrl, outside the REST API prefix, and is capped at 100
			// entries.
			final HttpGet request = new HttpGet(baseUrl+"activity?maxResults=100"+queryStr);
			request.addHeader("Content-Type", "application/json; charset=UTF-8");
			request.setHeader("Accept-Encoding", "gzip, deflate");
			request.addHeader("Accept", "application/json");
			if (authHeader != null) request.addHeader("Authorization", authHeader);
			JiraLog.verbose("Making request to: ", request.getURI());
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
			final HttpResponse responseRaw = targetClient.execute(request);
			if (responseRaw.getStatusLine().getStatusCode() == 200) {
				final InputStream in = AndroidHttpClient.getUngzippedContent(responseRaw.getEntity());
				// The whole body is copied into memory in 1 KB chunks, so the returned stream
				// stays readable after the client and the network stream are closed.
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > -1) {
					out.write(buf, 0, len);
				}

				out.flush();

				//clean up and close streams etc.
				targetClient.close();
				in.close();
				out.close();
				return new ByteArrayInputStream(out.toByteArray());
			}
			targetClient.close();
			// Any status other than 200 throws an HttpResponseException carrying that status.
			throw new HttpResponseException(responseRaw.getStatusLine().getStatusCode(), responseRaw.getStatusLine().getReasonPhrase());
		} catch (Throwable t) {
			throw JiraRestClient.<RuntimeException>sneakyThrow(t);
		}
	}

	public JsonSearchResult searchSummaries(final String projectKey, final String summary) throws IOException, UntrustedCertificateException {
		final HttpPost req = buildPost("search");
		final JsonSearchRequest body = new JsonSearchRequest();
		// Spaces become "+" and a trailing "*" is added. For example, summary "login page" with
		// project ABC gives summary ~ "login+page*" AND project = ABC.
		body.jql = "summary ~ \""+summary.replaceAll(" ","+")+"*\"";
		if (projectKey != null) body.jql += " AND project = " + projectKey;
		JiraLog.debug("Search JQL: ", body.jql);
		body.fields = new HashSet<String>();
		body.fields.add("id");
		body.fields.add("summary");
		body.fields.add("key");
		// Caps results at 25, and only id, summary and key are requested.
		body.maxResults = 25;

		final String strBody = gson.toJson(body);
		req.setEntity(buildJsonEntity(strBody));
		JiraLog.verbose("Search JSON: ", strBody);
		final JsonElement resp = executeRequest(req);
		JiraLog.debug(resp);
		return issueGson.fromJson(resp, JsonSearchResult.class);
	}

	public String getUsername() {
		return username;
	}

	public int deleteIssue(final String issueKey) {
		// Returns the status; only a 400 throws.
		return executeForStatus(buildDelete("issue/" + issueKey));
	}

	public JsonIssueLink createIssueLink(final long linkTypeId, final String linkName, final String inwardKey, final String outwardKey, final String comment, final boolean includeComment) {
		JsonObject issueLink = new JsonObject();

		JsonObject type = new JsonObject();
		type.addProperty("name", linkName);
		issueLink.add("type", type);

		JsonObject inwardIssue = new JsonObject();
		inwardIssue.addProperty("key", inwardKey);
		issueLink.add("inwardIssue", inwardIssue);

		JsonObject outwardIssue = new JsonObject();
		outwardIssue.addProperty("key", outwardKey);
		issueLink.add("outwardIssue", outwardIssue);

		// The comment is embedded in the link body only when it is non-blank.
		if (comment != null && !comment.trim().isEmpty()) {
			JsonObject jsonComment = new JsonObject();
			jsonComment.addProperty("body", comment);
			issueLink.add("comment", jsonComment);
		}
		JiraLog.debug(new Gson().toJson(issueLink));
		JiraLog.debug("Outward ", outwardKey);
		JiraLog.debug("Inward ", inwardKey);

		final HttpPost req = buildPost("issueLink");
		req.setEntity(buildJsonEntity(new Gson().toJson(issueLink)));
		// Creating a link must answer 201.
		final JsonElement el = executeRequest(req, HttpStatus.SC_CREATED);
		// With includeComment, the text is also posted as a separate comment on the outward issue,
		// once the link exists.
		if (comment != null && includeComment) addComment(outwardKey, comment);
		return new Gson().fromJson(el, JsonIssueLink.class);
	}

	public void deleteIssueLink(final Long linkId) {
		// The returned status is dropped; a 400 still throws from executeForStatus.
		executeForStatus(buildDelete("issueLink/" + linkId));
	}

	public List<JsonAttachment> getAttachments(String issueData) {
		final Type listType = new AttachmentListToken(this).getType();
		// Parses a JSON array string the caller already holds; no request is made.
		return dateGson.fromJson(issueData, listType);
	}

	public int deleteAttachment(String attachmentId) throws IOException, UntrustedCertificateException, JiraApiException {
		// Returns the status; only a 400 throws.
		return executeForStatus(buildDelete("attachment/" + attachmentId));
	}

	public int deleteWorklog(final String issueKey, final Long worklogId) {
		return executeForStatus(buildDelete("issue/"+issueKey+"/worklog/"+worklogId));
	}

	public int updateWorklog(String issueKey, long worklogId, String json) {
		final HttpPut request = buildPut("issue/"+issueKey+"/worklog/"+worklogId);
		// The json is sent as given; the caller builds the whole worklog body.
		request.setEntity(buildJsonEntity(json));
		return executeForStatus(request);
	}

	public JqlAutocompleteData getJqlAutocompleteData() throws IOException, UntrustedCertificateException {
		// Requested under the default API prefix, unlike getJqlAutocompleteFields.
		return gson.fromJson(executeRequest(buildGet("jql/autocompletedata")), JqlAutocompleteData.class);
	}

	public List<JqlAutocompleteField> getJqlAutocompleteFields(final String fieldName, final CharSequence search) {
		// This endpoint lives under "rest/api/1.0/". Both values are URI-encoded, and a null
		// search sends an empty fieldValue.
		final HttpGet req = buildGetUrl("rest/api/1.0/","jql/autocomplete", "fieldName=" + Uri.encode(fieldName) + "&fieldValue=" + (search != null ? Uri.encode(search.toString()) : ""));
		try {
			final JsonElement el = executeRequest(req);
			// A missing "results" member gives null. So does any failure during the request or
			// mapping, which is logged rather than thrown.
			if (el.getAsJsonObject().get("results") != null) {
				final Type type = new JqlAutocompleteFieldListToken(this).getType();
				return gson.<List<JqlAutocompleteField>>fromJson(el.getAsJsonObject().get("results"), type);
			} 
		} catch (Exception e) {
			JiraLog.logThrowable(e);
		}
		return null;
	}

	public JsonFilter createFilter(long id, final String name, final String description, final String query) throws IOException, UntrustedCertificateException, JiraApiException {
		JsonFilter filter = new JsonFilter();
		// Every filter sent is marked as a favourite.
		filter.favourite = true;
		filter.name = name;
		filter.description = description;
		filter.jql = query;

		final HttpUriRequest req;
		// A positive id updates that filter with PUT; zero or a negative id creates one with POST.
		// Both must answer 200.
		if (id > 0) req = buildPut("filter/" + id);
		else req = buildPost("filter");

		((HttpEntityEnclosingRequest)req).setEntity(buildJsonEntity(gson.toJson(filter)));
		final JsonElement el = executeRequest(req, 200);
		return gson.fromJson(el, JsonFilter.class);
	}

	/**
	 * Rethrows the given throwable unchanged, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked at runtime and the original throwable
		// propagates. Callers fix T as RuntimeException, so checked exceptions need no throws
		// clause. The RuntimeException return type lets call sites write "throw sneakyThrow(t)",
		// so the compiler sees the path end.
		throw (T) thrown;
	}
}
