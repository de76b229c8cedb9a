package ValviFen;

import static ValviFen.Play.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The online screens (LoginScreen and its network classes) against the stand-in game server on loopback.
 * Tests begin behind the activation check (request 181 is always refused), in the states it leads to.
 */
@RunWith(MidletRunner.class)
public class OnlineServicesTest {

    private server.GameServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new server.GameServer(port);
        server.start();
        url = "http://127.0.0.1:" + port + "/";
        if (Game.midlet == null) new GF2FullHD();
        deleteAccountStores();
    }

    @After
    public void stopServer() throws Exception {
        // A reply still on its way would reach the next test's screen (busy is static): let it land.
        long end = System.currentTimeMillis() + 15000;
        while (LoginScreen.client != null && field(RequestQueue.class, LoginScreen.client, "worker") != null
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        server.stop();
        deleteAccountStores();
        // Shared state other tests read: offline again, no ranking rows.
        Game.gameStarted = false;
        LoginScreen.labels = null;
        LoginScreen.ranks = null;
        LoginScreen.colors = null;
        LoginScreen.levels = null;
    }

    @Test
    public void packetFormatAndCipherRoundTrip() throws Exception {
        LoginScreen.client = new RequestQueue(url);
        new LoginScreen();
        HttpTransport transport = LoginScreen.client.transport;
        // The first request of a session goes plain: request 124 asks for the news.
        byte[][] news = transport.request(124, "31&0".getBytes(), null);
        assertEquals("0", new String(news[0]));
        assertEquals("31&", new String(news[1], "UTF-8").substring(0, 3));
        // Later ones are encrypted both ways (a fresh session has the zero key); the reply, 1332 table bytes
        // behind a header, is cut to its plain length.
        byte[][] ships = transport.requestWithRetry(145, "13".getBytes(), null);
        byte[] table = Files.readAllBytes(new File("stubs/server/shiptable.bin").toPath());
        byte[] head = ("13&0&0&" + table.length + "&").getBytes();
        assertEquals("0", new String(ships[0]));
        assertEquals(head.length + table.length, ships[1].length);
        byte[] tail = new byte[table.length];
        System.arraycopy(ships[1], head.length, tail, 0, table.length);
        assertArrayEquals(table, tail);
        // The cipher is TEA: the published vector for a zero key and a zero block.
        assertArrayEquals(new byte[] { 0x41, (byte) 0xea, 0x3a, 0x0a, (byte) 0x94, (byte) 0xba, (byte) 0xa9, 0x40 },
                TeaCipher.encrypt(new byte[16], new byte[8]));
    }

    @Test
    public void registerThenLoginWithRightAndWrongPassword() throws Exception {
        LoginScreen screen = newScreen(8);
        // A login with '&' is refused before anything is sent; a too short one too.
        fill(screen, 0, new int[] { 32768, 32768, 32768, 32768, 32768 }); // key 1 five times: "&"
        fill(screen, 1, PASSWORD);
        fill(screen, 2, PASSWORD);
        submit(screen, 4);
        assertPopup(screen, 19);
        screen.handleKey(256);
        fill(screen, 0, new int[] { 2, 32768, 32768, 32768, 32768, 32768, 4 }); // "a&g"
        submit(screen, 4);
        assertPopup(screen, 20); // no e-mail: asks, then sends
        screen.handleKey(256);
        await("the '&' refusal");
        assertPopup(screen, 15);
        screen.handleKey(256);
        // A good account registers and is logged in: state 12 with the news.
        fill(screen, 0, LOGIN);
        submit(screen, 4);
        screen.handleKey(256);
        await("registration");
        assertEquals(12, LoginScreen.getState());
        assertTrue(LoginScreen.isReady());
        assertEquals("adg", new SaveManager().loadCaption(3));

        // Log out (a new session), then log in with the stored credentials: first a wrong password.
        screen = newScreen(7);
        fill(screen, 1, new int[] { 256, 32, 512, 2 });                    // "jmpa"
        submit(screen, 2);
        await("the wrong password");
        assertPopup(screen, 18);
        assertEquals(7, LoginScreen.getState());
        screen.handleKey(256);
        fill(screen, 1, PASSWORD);
        submit(screen, 2);
        await("the login");
        assertEquals(12, LoginScreen.getState());
    }

    @Test
    public void theLoginFormOpenedAfterTheRegistrationFormStartsOnItsFirstRow() throws Exception {
        LoginScreen screen = newScreen(6);
        screen.handleKey(8192); // the registration form
        for (int i = 0; i < 4; i++) {
            screen.handleKey(64); // down to its submit row
        }
        screen.handleKey(8192); // back
        screen.handleKey(16384); // the login form, no account stored
        assertEquals(7, LoginScreen.getState());
        screen.handleKey(16384); // edits the login row and sends nothing
        assertEquals(Boolean.TRUE, field(LoginScreen.class, screen, "editing"));
    }

    @Test
    public void unpaidServerKeepsTheFullVersionLocked() throws Exception {
        // The trial prompt leads to the offer (9), then balance and price (10): not enough money.
        LoginScreen screen = newScreen(9);
        screen.handleKey(16384);
        await("balance and price");
        String text = LoginScreen.getTextPanel().getText();
        assertTrue(text, text.endsWith(StringTable.getString(50)));
        assertFalse(text, text.indexOf("#CB") >= 0 || text.indexOf("#CT") >= 0);
        // Going on asks for the top-up address (request 35); nothing is bought.
        screen.handleKey(16384);
        await("the top-up address");
        assertFalse(new SaveManager().hasSlot(5));

        // After a login the game asks for the full-version block (145 "14"): refused, record 5 is 0.
        register();
        newScreen(7).handleKey(16384);
        await("the login");
        assertEquals(0, new SaveManager().loadIntSlot(5)[0]);
        // Only the test's own call pays; then the same login writes 1.
        server.setPaid("adg");
        newScreen(7).handleKey(16384);
        await("the paid login");
        assertEquals(1, new SaveManager().loadIntSlot(5)[0]);
    }

    @Test
    public void statsUploadAndTopRankingShowThePlayer() throws Exception {
        register();
        GameState.reset();
        GameState.score = 4321;
        // The profile's ranking tab opens the screen in state 19: upload, then the ranking rows.
        screen(19);
        await("the upload");
        assertEquals("adg", LoginScreen.labels[0]);
        assertEquals(4321, LoginScreen.colors[0]);
        assertEquals(1, LoginScreen.ranks[0]);
        // After a login, state 12 goes on to the TOP table with the player's own line.
        LoginScreen screen = newScreen(7);
        screen.handleKey(16384);
        await("the login");
        screen.handleKey(16384);
        await("the TOP table");
        assertEquals(20, LoginScreen.getState());
        assertEquals("adg", ((String[]) field(LoginScreen.class, screen, "playerNames"))[0]);
        assertEquals(1, field(LoginScreen.class, null, "rank"));
    }

    @Test
    public void cloudSaveComesBackEqual() throws Exception {
        register();
        GameState.reset();
        GameState.setMoney(12345);
        byte[] saved = new SaveManager().serializeSlot();
        screen(13);
        await("the upload");
        assertEquals(15, LoginScreen.getState());
        GameState.setMoney(1);
        LoginScreen screen = screen(14);
        await("the download");
        assertEquals(16, LoginScreen.getState());
        // Any key on state 16 applies the downloaded save and closes the screen.
        assertFalse(screen.handleKey(16384));
        assertEquals(12345, GameState.getMoney());
        assertArrayEquals(saved, new SaveManager().serializeSlot());
    }

    @Test
    public void activationCodeIsRefused() throws Exception {
        new SaveManager().saveValue(93434, null, null, 2);
        LoginScreen screen = newScreen(3);
        for (int i = 0; i < 20; i++) screen.handleKey(32768); // 20 digits "1"
        screen.handleKey(16384);
        await("the code");
        assertEquals(3, LoginScreen.getState());
        assertPopup(screen, 45);
        assertFalse(new SaveManager().hasSlot(6));
    }

    @Test
    public void rightSoftKeyCancelsABusyRequest() throws Exception {
        // The stand-in answers through a server in front of it, which holds the request until the
        // cancel has gone.
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer holding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        holding.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    cancelled.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                server.handle(exchange);
            }
        });
        holding.start();
        try {
            url = "http://127.0.0.1:" + holding.getAddress().getPort() + "/";
            LoginScreen screen = newScreen(10);
            Thread request = (Thread) field(RequestQueue.class, LoginScreen.client, "worker");
            assertFalse(screen.handleKey(8192));
            assertNull(field(RequestQueue.class, LoginScreen.client, "worker"));
            cancelled.countDown();
            request.join(15000);
            assertFalse(request.isAlive());
            // The cancelled replies never reach the screen.
            assertEquals(StringTable.getString(48), LoginScreen.getTextPanel().getText());
        } finally {
            holding.stop(0);
        }
    }

    private static final int[] LOGIN = { 2, 65536, 4 };       // "adg"
    private static final int[] PASSWORD = { 256, 32, 512 };   // "jmp"

    /** A new session (as after a restart) and a new screen in the given state. */
    private LoginScreen newScreen(int state) {
        LoginScreen.client = new RequestQueue(url);
        return screen(state);
    }

    /** A new screen in the given state, in the current session (the game keeps one queue). */
    private static LoginScreen screen(int state) {
        LoginScreen screen = new LoginScreen();
        screen.setState(state);
        return screen;
    }

    /** Registers "adg"/"jmp" through the form; the credentials are stored and the player is online. */
    private void register() throws Exception {
        LoginScreen screen = newScreen(8);
        fill(screen, 0, LOGIN);
        fill(screen, 1, PASSWORD);
        fill(screen, 2, PASSWORD);
        submit(screen, 4);
        screen.handleKey(256);
        await("registration");
        assertEquals(12, LoginScreen.getState());
    }

    /** Opens form row {@code row}, clears it, types the keys (multi-tap), and closes the row. */
    private static void fill(LoginScreen screen, int row, int[] keys) {
        moveTo(screen, row);
        screen.handleKey(16384);
        for (int i = 0; i < 20; i++) screen.handleKey(8192);
        for (int i = 0; i < keys.length; i++) screen.handleKey(keys[i]);
        screen.handleKey(16384);
    }

    private static void submit(LoginScreen screen, int row) {
        moveTo(screen, row);
        screen.handleKey(16384);
    }

    private static void moveTo(LoginScreen screen, int row) {
        for (int i = 0; i < 5; i++) screen.handleKey(2);
        for (int i = 0; i < row; i++) screen.handleKey(64);
    }

    /** Waits until the screen is no longer busy and no request is queued. */
    private static void await(String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            if (!field(LoginScreen.class, null, "busy").equals(Boolean.TRUE)
                    && field(RequestQueue.class, LoginScreen.client, "worker") == null) return;
        }
        throw new AssertionError("no answer to " + what);
    }

    /** The open popup shows text {@code index} (compared without the spaces its wrapping moves). */
    private static void assertPopup(LoginScreen screen, int index) throws Exception {
        assertEquals(Boolean.TRUE, field(LoginScreen.class, null, "menuOpen"));
        String[] lines = (String[]) field(MenuBox.class, LoginScreen.getMenu(screen), "lines");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length; i++) s.append(lines[i]);
        assertEquals(StringTable.getString(index).replace(" ", ""), s.toString().replace(" ", ""));
    }

    private static void deleteAccountStores() {
        for (int i = 0; i <= 8; i++) Play.dropStores("GF2_C" + i);
    }
}
