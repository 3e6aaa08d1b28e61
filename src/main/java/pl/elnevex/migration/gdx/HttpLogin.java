/*
 * Client for a JSON-over-HTTP account API: the public methods build a payload and endpoint path
 * for login, logout, version, character listing and creation, registration and game tickets. All
 * of them funnel into request, which checks the base URL, sends the request via Gdx.net and
 * reports back through Callback. Every callback is posted with Gdx.app.postRunnable, so it runs on
 * the application thread rather than the network thread. Status handling depends on the path, with
 * special cases for login and logout.
 */
package pl.elnevex.migration.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ObjectMap;

import java.net.URI;

public final class HttpLogin {
  /**
   * Failure message sent when the login endpoint answers 401; callers compare against it to ask
   * for a code and retry with the five-argument login.
   */
  public static final String MFA_REQUIRED = "mfa-required";
  /**
   * Each request ends in one call to success or failure, delivered on the application thread.
   */
  public interface Callback { void success(JsonValue response); void failure(String message); }
  static boolean safeApi(String value) {
    try { URI uri = URI.create(value); String host = uri.getHost();
      return uri.getUserInfo() == null && uri.getFragment() == null && host != null
        && ("https".equals(uri.getScheme()) || ("http".equals(uri.getScheme()) && (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")))); }
    catch (RuntimeException ignored) { return false; }
  }
  public static Net.HttpRequest login(String api, String username, String password, Callback callback) {
    return login(api, username, password, "", callback);
  }
  /**
   * code must be non-null; an empty code leaves out the field, which is how the code-less overload
   * sends its request.
   */
  public static Net.HttpRequest login(String api, String username, String password, String code, Callback callback) {
    var payload = new ObjectMap<String,String>();
    payload.put("username", username); payload.put("password", password);
    if (code.length() > 0) payload.put("code", code);
    return request(api, "/api/auth/login", "POST", new Json(JsonWriter.OutputType.json).toJson(payload, ObjectMap.class, String.class), null, callback);
  }
  public static Net.HttpRequest logout(String api, String sessionToken, Callback callback) { return request(api, "/api/session/logout", "POST", "{}", sessionToken, callback); }
  public static Net.HttpRequest version(String api, Callback callback) { return request(api, "/api/public/client-version", "GET", null, null, callback); }
  public static Net.HttpRequest characters(String api, String sessionToken, Callback callback) { return request(api, "/api/characters", "GET", null, sessionToken, callback); }
  public static Net.HttpRequest ticket(String api, String sessionToken, String characterId, Callback callback) {
    var payload = new ObjectMap<String,String>(); payload.put("characterId", characterId);
    return post(api, "/api/session/game-ticket", payload, sessionToken, callback);
  }
  public static Net.HttpRequest createCharacter(String api, String sessionToken, String name, String archipelagoId, Callback callback) {
    // Defaults gender to MALE.
    return createCharacter(api, sessionToken, name, archipelagoId, "MALE", callback);
  }
  public static Net.HttpRequest createCharacter(String api, String sessionToken, String name, String archipelagoId, String gender, Callback callback) {
    var payload = new ObjectMap<String,String>();
    payload.put("gender", gender); payload.put("name", name); payload.put("archipelagoId", archipelagoId);
    return post(api, "/api/characters", payload, sessionToken, callback);
  }
  public static Net.HttpRequest register(String api, String username, String email, String password, Callback callback) {
    var payload = new ObjectMap<String,String>();
    payload.put("username", username); payload.put("email", email); payload.put("password", password);
    return post(api, "/api/auth/register", payload, null, callback);
  }
  private static Net.HttpRequest post(String api, String path, ObjectMap<String,String> payload, String authorization, Callback callback) {
    return request(api, path, "POST", new Json(JsonWriter.OutputType.json).toJson(payload, ObjectMap.class, String.class), authorization, callback);
  }
  /**
   * Returns null without sending when the base URL fails safeApi; the failure still reaches the
   * callback.
   */
  private static Net.HttpRequest request(String api, String path, String method, String body, String authorization, Callback callback) {
    if (!safeApi(api)) { Gdx.app.postRunnable(() -> callback.failure("Publiczne API wymaga HTTPS. HTTP jest dost\u0119pne tylko lokalnie.")); return null; }
    var request = new Net.HttpRequest(method); request.setUrl(api.replaceAll("/+$", "") + path);
    // Ten-second timeout; redirects are not followed, so a 3xx answer falls through to the non-2xx
    // rejection below.
    request.setTimeOut(10000); request.setHeader("Content-Type", "application/json"); request.setFollowRedirects(false);
    if (authorization != null) request.setHeader("Authorization", "Bearer " + authorization); if (body != null) request.setContent(body);
    Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
      public void handleHttpResponse(final Net.HttpResponse response) {
        // Logout treats 401 and 403 as success with an empty object, so logging out with a
        // rejected token still completes; this must precede the generic status check.
        if (path.equals("/api/session/logout") && (response.getStatus().getStatusCode() == 401 || response.getStatus().getStatusCode() == 403)) { Gdx.app.postRunnable(() -> callback.success(new JsonValue(JsonValue.ValueType.object))); return; }
        // Any 401 from login becomes MFA_REQUIRED, whatever the server's reason.
        if (path.equals("/api/auth/login") && response.getStatus().getStatusCode() == 401) { fail(MFA_REQUIRED); return; }
        // Integer division keeps only 200–299: 204/100 = 2 passes, while 404/100 = 4 fails with
        // "Request rejected (404)".
        if (response.getStatus().getStatusCode() / 100 != 2) { fail("Request rejected (" + response.getStatus().getStatusCode() + ")"); return; }
        // The body is parsed on the network thread and only the result is handed to the
        // application thread; parse errors become "Invalid server response".
        try { final JsonValue parsed=new JsonReader().parse(response.getResultAsString()); Gdx.app.postRunnable(new Runnable(){public void run(){callback.success(parsed);}}); } catch(final Exception exception){fail("Invalid server response");}
      }
      public void failed(final Throwable throwable) { fail("Cannot connect to API"); }
      // Reached when the returned request is cancelled through Gdx.net.cancelHttpRequest.
      public void cancelled() { fail("Request cancelled"); }
      private void fail(final String message) { Gdx.app.postRunnable(new Runnable(){public void run(){callback.failure(message);}}); }
    });
    return request;
  }
}
