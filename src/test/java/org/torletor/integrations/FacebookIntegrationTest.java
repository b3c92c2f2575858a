/*
 * Robolectric tests for the game's Facebook calls against a local HTTP server answering Graph
 * requests. Each test saves or clears a session, calls FacebookIntegration, and checks the
 * requests the server recorded and the "game" log lines of the callbacks. Work on background
 * threads is awaited by polling while the main looper is idled. Callbacks queued in callback_table
 * reach the game only when updateFacebookIntegration runs.
 */
package org.torletor.integrations;

import static com.g5e.dreamcatchrs.android.LauncherTest.launch;
import static com.g5e.dreamcatchrs.android.LauncherTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.g5e.dreamcatchrs.android.DreamCatchers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The native game's part: it calls FacebookIntegration after the launcher has started; a server on
// 127.0.0.1 stands in for Facebook's Graph servers
@RunWith(RobolectricTestRunner.class)
public class FacebookIntegrationTest {
    private DreamCatchers activity;
    private SharedPreferences session;
    private HttpServer server;
    /**
     * Server threads read replies and append requests while the test thread reads them, hence the
     * concurrent map and the synchronized list.
     */
    private final Map<String, byte[]> replies = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for graphAt.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Each request is recorded as method, path, and the decoded query (or the body when
            // there is no query), e.g. "GET /me access_token=saved".
            requests.add(exchange.getRequestMethod() + " " + path + " " + URLDecoder.decode(query == null ? body : query, "UTF-8"));
            // Unknown paths get an error JSON, and any reply starting with {"error" is sent with
            // status 400 instead of 200.
            byte[] reply = replies.getOrDefault(path, "{\"error\":{\"message\":\"no such path\"}}".getBytes("UTF-8"));
            exchange.getResponseHeaders().set("Content-Type", path.equals("/picture") ? "application/octet-stream" : "text/javascript");
            exchange.sendResponseHeaders(new String(reply, "UTF-8").startsWith("{\"error\"") ? 400 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The Graph URL property points at this server before the launcher starts and before any
        // facebookInit.
        graphAt(server.getAddress().getPort());
        activity = launch();
        session = activity.getSharedPreferences("facebook-session", 0);
        // The static facebook field and the callback table would carry over between tests, so both
        // are cleared to start each test as a fresh game.
        forgetFacebook();
        FacebookIntegration.callback_table.clear();
    }

    // A new start of the game: facebookInit makes its Facebook afresh
    private static void forgetFacebook() throws Exception {
        Field facebook = FacebookIntegration.class.getDeclaredField("facebook");
        facebook.setAccessible(true);
        // Calling set with a null target writes the static field.
        facebook.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void graphAt(int port) {
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + port + "/");
    }

    private void reply(String path, String json) throws Exception {
        replies.put(path, json.getBytes("UTF-8"));
    }

    private void saveSession(String token, long expires) {
        // commit writes synchronously, so the session is saved before facebookInit reads it.
        session.edit().putString("access_token", token).putLong("expires_in", expires).commit();
    }

    // The game starts with a saved session that never expires
    private void startLoggedIn() throws Exception {
        saveSession("saved", 0);
        reply("/me", "{\"id\":\"1\",\"name\":\"Ann\"}");
        FacebookIntegration.facebookInit("app");
    }

    // Waits for the background threads, running the main looper meanwhile
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 checks 10 ms apart, about five seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void awaitLog(final String line) throws Exception {
        await(() -> logs("game").contains(line));
    }

    private void awaitRequest(final String... parts) throws Exception {
        await(() -> {
            // Iterating a synchronized list needs its lock, since server threads may add requests
            // meanwhile.
            synchronized (requests) {
                for (String request : requests) {
                    // A request matches only when it contains every part.
                    boolean all = true;
                    for (String part : parts) {
                        all &= request.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void initRestoresTheSavedSession() throws Exception {
        // An expiry an hour ahead, in milliseconds, keeps the saved token usable. Init checks it
        // with /me and passes the returned id on as the player id.
        saveSession("saved", System.currentTimeMillis() + 3600000);
        reply("/me", "{\"id\":\"1\",\"name\":\"Ann\"}");
        FacebookIntegration.facebookInit("app");
        assertTrue(FacebookIntegration.facebookIsSessionValid());
        assertTrue(requests.contains("GET /me access_token=saved"));
        assertTrue(logs("game").contains("facebookSetPlayerId 1"));
    }

    @Test
    public void expiredOrRefusedSessionsAreNotValid() throws Exception {
        // The token has already expired, so init sends nothing and the session is not valid.
        saveSession("old", System.currentTimeMillis() - 1000);
        FacebookIntegration.facebookInit("app");
        assertFalse(FacebookIntegration.facebookIsSessionValid());
        assertTrue(requests.isEmpty());

        // A never-expiring token that /me refuses with 400 is removed from the saved session after
        // that single request.
        saveSession("revoked", 0);
        reply("/me", "{\"error\":{\"message\":\"Session has expired\"}}");
        forgetFacebook();
        FacebookIntegration.facebookInit("app");
        assertEquals(1, requests.size());
        assertNull(session.getString("access_token", null));
        assertFalse(FacebookIntegration.facebookIsSessionValid());
    }

    @Test
    public void loginThroughTheActivityResultThenLogout() throws Exception {
        reply("/me", "{\"id\":\"1\",\"name\":\"Ann\"}");
        FacebookIntegration.facebookInit("app");
        // The sign-in activity starts after the main looper runs, with the OAuth dialog URL for
        // "app" and the publish_actions scope.
        FacebookIntegration.facebookLogin();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(signIn.intent.getDataString().contains("dialog/oauth?client_id=app&scope=publish_actions"));

        // The result carries expires_in as a string of seconds; the saved value must end up later
        // than now.
        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fresh").putExtra("expires_in", "3600"));
        assertEquals("fresh", session.getString("access_token", null));
        assertTrue(session.getLong("expires_in", 0) > System.currentTimeMillis());
        awaitLog("facebookSetPlayerId 1");
        // The login callback waits in callback_table until this call delivers it, once, and
        // empties the table.
        FacebookIntegration.updateFacebookIntegration();
        assertEquals(1, Collections.frequency(logs("game"), "facebookDidLogin fresh"));
        assertTrue(FacebookIntegration.callback_table.isEmpty());

        FacebookIntegration.facebookLogout();
        // Logout leaves nothing on the main looper; the session clears on another thread, so the
        // test polls for it.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle()); // the network call stays off the main thread
        await(() -> session.getAll().isEmpty());
        assertTrue(logs("game").contains("facebookDidLogout"));
        assertFalse(FacebookIntegration.facebookIsSessionValid());
    }

    @Test
    public void cancelledSignInDoesNotLogIn() throws Exception {
        FacebookIntegration.facebookInit("app");
        FacebookIntegration.facebookLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result with no data reports facebookDidNotLogin with true.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(logs("game").contains("facebookDidNotLogin true"));
    }

    @Test
    public void userInfoIsRequestedOnTheFacebookThread() throws Exception {
        reply("/ann", "{\"id\":\"1\"}");
        FacebookIntegration.facebookInit("app");
        FacebookIntegration.facebookRequestUserInfo("ann");
        // A reply reaches the game as the requested id, the JSON text and false.
        awaitLog("facebookRequestLoggedInUserInfoResponse ann {\"id\":\"1\"} false");

        // Binding port 0 and then closing the socket gives a port with nothing listening. The next
        // request fails, and the game gets an empty response and true.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        graphAt(closed.getLocalPort());
        FacebookIntegration.facebookRequestUserInfo("ann");
        awaitLog("facebookRequestLoggedInUserInfoResponse ann  true");
    }

    @Test
    public void friendsComeFromTheFqlQuery() throws Exception {
        reply("/fql", "{\"data\":[{\"uid\":2,\"name\":\"Bob\"}]}");
        startLoggedIn();
        FacebookIntegration.facebookRequestLoggedInUserFriends();
        // Right after the call nothing is queued on the main looper; the FQL query goes out from
        // another thread.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle()); // the network call stays off the main thread
        awaitRequest("GET /fql ", "access_token=saved", "q=SELECT uid,name,pic_square FROM user WHERE uid IN "
                + "(SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY mutual_friend_count DESC LIMIT 200");
        // The friends response is held under GET_FRIENDS until updateFacebookIntegration hands it
        // to the game.
        await(() -> FacebookIntegration.callback_table.containsKey(FacebookIntegration.GET_FRIENDS));
        FacebookIntegration.updateFacebookIntegration();
        assertTrue(logs("game").contains("facebookRequestLoggedInUserFriendsResponse {\"data\":[{\"uid\":2,\"name\":\"Bob\"}]} false"));
    }

    @Test
    public void postsGoToTheFeeds() throws Exception {
        reply("/42", "{\"name\":\"Bob\"}");
        reply("/me/feed", "{\"id\":\"p1\"}");
        reply("/42/feed", "{\"id\":\"p2\"}");
        startLoggedIn();
        FacebookIntegration.facebookPostOnWall("Hello");
        // A wall post goes as a POST to /me/feed with the message and the saved token.
        awaitRequest("POST /me/feed ", "message=Hello", "access_token=saved");
        FacebookIntegration.facebookInvitePostOnWall("desc", "Game", "http://link", "http://pic", "Join", "caption", "42");
        // Inviting id 42 both reads /42 and posts the invite fields to 42's feed.
        awaitRequest("POST /42/feed ", "name=Game", "description=desc", "caption=caption", "link=http://link", "icon=http://pic", "message=Join");
        assertTrue(requests.contains("GET /42 access_token=saved"));
        // With a null target the invite is posted to the player's own feed.
        FacebookIntegration.facebookInvitePostOnWall("desc", "Game", "http://link", "http://pic", "Again", "caption", null);
        awaitRequest("POST /me/feed ", "message=Again");
    }

    @Test
    public void customMessageIsPublishedAndLookedUp() throws Exception {
        reply("/dialog/stream.publish", "{\"post_id\":\"p1\"}");
        reply("/p1", "{\"id\":\"p1\"}");
        startLoggedIn();
        FacebookIntegration.facebookPostOnWallCustomMessage("Hello", "desc", "caption", "Game", "http://link", "http://pic");
        awaitLog("facebookSendCompleteHappens true");
        // The attachment goes as JSON text with slashes written as \/, and the post_id p1 from the
        // reply is looked up with GET /p1.
        awaitRequest("POST /dialog/stream.publish ", "attachment={", "\"message\":\"Hello\"", "\"src\":\"http:\\/\\/pic\"");
        assertTrue(requests.contains("GET /p1 access_token=saved"));

        // A reply without post_id reports the send as not complete.
        reply("/dialog/stream.publish", "{}");
        FacebookIntegration.facebookPostOnWallCustomMessage("Hello", "desc", "caption", "Game", "http://link", "http://pic");
        awaitLog("facebookSendCompleteHappens false");
    }

    @Test
    public void appRequestIsSent() throws Exception {
        // The reply carries a request id and the recipient; the game then logs
        // facebookRequestSent.
        reply("/dialog/apprequests", "{\"request\":\"r1\",\"to[0]\":\"42\"}");
        startLoggedIn();
        FacebookIntegration.facebookSendRequest("42", "Join me");
        awaitLog("facebookRequestSent");
        awaitRequest("POST /dialog/apprequests ", "message=Join me", "to=42");
    }

    @Test
    public void avatarsArePaddedToPowersOfTwoWithRedAndBlueSwapped() throws Exception {
        // A 3x2 picture padded to powers of two becomes 4x2, so the array holds 4*2 pixels after a
        // width and height header: 10 ints.
        Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff2080e0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        replies.put("/picture", png.toByteArray());
        FacebookIntegration.avatars.clear();
        FacebookIntegration.uids.clear();

        FacebookIntegration.facebookLoadImageFromURL(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/picture");
        await(() -> !FacebookIntegration.avatars.isEmpty());
        int[] avatar = FacebookIntegration.avatars.get(0);
        assertEquals(4 * 2 + 2, avatar.length);
        assertEquals(4, avatar[0]);
        assertEquals(2, avatar[1]);
        // 0xff2080e0 comes back as 0xffe08020, its red and blue bytes swapped. Index 2+3 is x = 3
        // of row 0, the padding column, and stays 0.
        assertEquals(0xffe08020, avatar[2]);
        assertEquals(0, avatar[2 + 3]);
        // The uid 7 given with the URL is kept at the same index as its avatar.
        assertEquals(Integer.valueOf(7), FacebookIntegration.uids.get(0));
    }
}
