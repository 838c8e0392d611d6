/*
 * Runs the compiled plugin inside the org.bukkit.Server class from the stubs folder and judges its
 * handling of chat, signs, books, anvils, commands, punishments, its bwe command, the Discord
 * webhook and the update check by what it prints. Once per class, network() starts a local web
 * server and points the JVM's proxy and trust store at it; the static fields versions and posted
 * carry what that server answers and what it last received. Before each test, start() redirects
 * System.out into out and enables a fresh server over a new temporary folder. Tests then feed
 * console lines through run(), change config.yml through config(), which also sends bwe reload,
 * and poll asynchronous results with waitFor().
 */
package in.bloodred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Discord and Modrinth are a local HTTPS server, reached as a proxy.
class BannedWordsEffectiveTest {
    /**
     * CHAT prefixes the notice a blocked player receives and BWE prefixes the plugin's replies to
     * the console, as CommandSender.sendMessage prints them.
     */
    static final String CHAT = "[to Steve] [BWE] Banned word: ", BWE = "[to CONSOLE] [BWE] ";
    /**
     * Volatile because the web server's threads share these fields: versions is the body served
     * for Modrinth's /v2/ paths, and posted holds the body of the last POST.
     */
    static volatile String versions = "[]", posted = "";
    /**
     * Receives everything printed once start() redirects System.out here. run() clears it, so
     * output from async threads can land between runs.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    File dir;
    Server server;

    @BeforeAll
    static void network() throws Exception {
        // The certificate names both hosts because, through the tunnel, the client checks it
        // against the host it asked for, not against localhost.
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("discord.com").addSubjectAlternativeName("api.modrinth.com").build();
        MockWebServer web = new MockWebServer();
        // The true flag makes the server act as a tunnelling proxy that expects a CONNECT before
        // TLS starts.
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only POST requests, which are the webhook's messages, overwrite posted.
                if (request.getMethod().equals("POST")) posted = request.getBody().readUtf8();
                return new MockResponse().setBody(request.getPath().startsWith("/v2/") ? versions : "");
            }
        });
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be added, and load(null, null) creates it
        // empty.
        trust.load(null, null);
        trust.setCertificateEntry("local", certificate.certificate());
        File file = File.createTempFile("trust", ".p12");
        trust.store(new FileOutputStream(file), "secret".toCharArray());
        // These are set before any test opens a TLS connection, because the default SSL context
        // reads the trust store properties when it is first built. bstats.relocatecheck=false
        // turns off bStats' relocation check.
        System.getProperties().putAll(Map.of("javax.net.ssl.trustStore", file.getPath(), "javax.net.ssl.trustStorePassword", "secret",
            "https.proxyHost", "localhost", "https.proxyPort", "" + web.getPort(), "bstats.relocatecheck", "false"));
    }

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true));
        // A new server per test, whose plugins folder is a fresh empty temp directory, so no
        // config from an earlier test carries over.
        server = new Server(dir);
        // Loads and enables the plugin straight from the build output, so it must be compiled
        // first.
        server.load(new File("target/classes"));
    }

    String run(String... lines) {
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString();
    }

    /**
     * Takes path and value pairs, as in config("checks.chat.action", "CENSOR"). An odd count fails
     * on the missing value, and the next run() clears the reload reply.
     */
    void config(Object... pathsAndValues) throws Exception {
        File file = new File(dir, "BannedWordsEffective/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        config.save(file);
        server.handle("bwe reload");
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 100 tries, about 10 seconds, then checks once more to get
        // the result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        return condition.getAsBoolean();
    }

    @Test
    void enableWritesConfigsAndLogsScheduling() {
        assertTrue(new File(dir, "BannedWordsEffective/config.yml").isFile() && new File(dir, "bStats/config.yml").isFile());
        assertTrue(out.toString().contains("Using standard Bukkit scheduling"));
    }

    @Test
    void chatIsCancelledOrCensored() throws Exception {
        // The notice names the matched list entry, so the double-spaced "free  diamonds" is
        // reported as "free +diamonds".
        assertEquals(CHAT + "badword\n" + CHAT + "free +diamonds\n<Steve> hi\n", run("@Steve chat a BadWord", "@Steve chat free  diamonds", "@Steve chat hi"));
        config("checks.chat.action", "CENSOR");
        // Case is ignored and each letter of the match becomes a star, so BadWord becomes seven
        // stars while the ! stays.
        assertEquals("<Steve> a *******!\n", run("@Steve chat a BadWord!"));
    }

    @Test
    void signIsCensoredOrCancelled() throws Exception {
        // handle pads a sign to four lines, so "hi|a badword" gives hi, a *******, and two empty
        // lines.
        assertEquals("Sign: hi|a *******||\n", run("@Steve sign hi|a badword"));
        config("checks.sign.action", "CANCEL_EVENT");
        assertTrue(run("@Steve sign badword").endsWith("signs!\nSign change cancelled\n"));
    }

    @Test
    void bookIsCensoredOrCancelled() throws Exception {
        // The first part is the title, which is censored like the pages.
        assertEquals("Book: My *******|page|*******\n", run("@Steve book My badword|page|badword"));
        config("checks.book.action", "CANCEL_EVENT");
        assertTrue(run("@Steve book Mine|badword").endsWith("books!\nBook edit cancelled\n"));
    }

    @Test
    void anvilResultIsRemoved() {
        assertTrue(run("@Steve anvil badword", "@Steve anvil Sword").endsWith("name: badword\nAnvil result: none\nAnvil result: Sword\n"));
    }

    @Test
    void playerCommandIsCancelledButNotBwe() {
        // /me is cancelled by its banned word, but /bwe and /bannedwordseffective still reach the
        // plugin with one in their arguments.
        assertTrue(run("@Steve /me badword").endsWith("command: badword\n"));
        assertTrue(run("@Steve /bwe add chat badword", "@Steve /bannedwordseffective remove chat badword").endsWith("from chat list\n"));
    }

    @Test
    void consoleCommandIsCancelledButNotBwe() {
        // "me badword" prints nothing because it is cancelled before dispatch, while "me hi"
        // reaches dispatch as an unknown command.
        assertEquals("[to CONSOLE] Unknown command: me\n" + BWE + "Added 'badword' to chat list\n", run("me badword", "me hi", "bwe add chat badword"));
    }

    @Test
    void punishmentsFollowTheAction() throws Exception {
        String reason = "Banned word: badword\n", kick = "Steve was kicked: " + reason;
        for (String[] action : new String[][] {{"KICK", kick}, {"ACCOUNT_BAN", "Banned Steve: " + reason + kick},
                {"IP_BAN", "Banned 127.0.0.1: " + reason + kick}, {"RUN", "[BannedWordsEffective] No command specified for run action in chat check\n"}}) {
            config("checks.chat.action", action[0]);
            // Chat events fire off the primary thread and kickPlayer throws there, so a kick line
            // also shows the kick went through runTask.
            assertEquals(action[1], run("@Steve chat badword"));
        }
        config("checks.chat.command", "kill {player} {word}");
        // {player} and {word} are filled in, and the console runs the command but does not know
        // kill.
        assertEquals("[BannedWordsEffective] Executing command: kill Steve badword\n[to CONSOLE] Unknown command: kill\n", run("@Steve chat badword"));
    }

    @Test
    void reloadNeedsPermissionAndReadsConfig() throws Exception {
        // CommandSender in the stubs gives players no permissions.
        assertEquals("[to Steve] [BWE] No permission!\n", run("@Steve /bwe reload"));
        config("checks.chat.enabled", false);
        assertEquals("<Steve> badword\n", run("@Steve chat badword"));
    }

    @Test
    void addSavesWordAndAnswersMistakes() {
        // A word with a regex character matches literally and inside a longer word, so xa(by
        // becomes x***y. The category name ignores case.
        assertEquals(BWE + "Added 'a(b' to global list\nSign: x***y|||\n", run("bwe add GLOBAL a(b", "@Steve sign xa(by"));
        // After a reload the added word is still listed and matches A(B whatever its case.
        assertTrue(run("bwe reload", "@Steve chat A(B").endsWith(CHAT + "a(b\n"));
        assertTrue(run("bwe add global a(b", "bwe add global", "bwe add nope x").matches("(?s).*already exists.*Usage: /bwe add.*Invalid category!.*"));
    }

    @Test
    void removeDropsWordAndAnswersNotFound() {
        assertEquals(BWE + "Removed 'badword' from global list\n<Steve> badword\n" + BWE + "Word not found in global list\n",
            run("bwe remove global badword", "@Steve chat badword", "bwe remove global badword"));
    }

    @Test
    void toggleTurnsChecksOffAndOn() {
        assertEquals(BWE + "Plugin disabled\n<Steve> badword\nSign: badword|||\n" + BWE + "Plugin enabled\n" + CHAT + "badword\n",
            run("bwe toggle", "@Steve chat badword", "@Steve sign badword", "bwe toggle", "@Steve chat badword"));
    }

    @Test
    void helpForNoOrUnknownSubcommand() {
        assertTrue(run("bwe").contains("- Add banned word"));
        assertEquals(run("bwe"), run("bwe nope"));
    }

    /**
     * Each test passes its own webhook id, so its client thread, named after the id, is told apart
     * from earlier tests' clients.
     */
    void violation(int webhookId) throws Exception {
        config("discord-webhook.enabled", true, "discord-webhook.url", "https://discord.com/api/webhooks/" + webhookId + "/token");
        run("@Steve chat badword");
    }

    @Test
    void violationPostsDiscordEmbed() throws Exception {
        violation(1);
        // The post must name the player and the check, show the word between Discord spoiler bars,
        // and give the action.
        assertTrue(waitFor(() -> posted.matches(".*Steve.*Chat.*\\|\\|badword\\|\\|.*CANCEL_EVENT.*")));
    }

    @Test
    void disableClosesWebhookClient() throws Exception {
        violation(2);
        server.stop();
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("WebhookID: 2"))));
    }

    @Test
    void updateCheckLogsNewerVersionOrWarns() throws Exception {
        // A newer version is reported, while an unparsable body gives a warning.
        for (String[] answer : new String[][] {{"[{\"version_number\":\"9.9\"}]", "Update available: v9.9\n"}, {"down", "Update check failed: "}}) {
            versions = answer[0];
            // Loading the plugin again starts another update check against the current versions
            // body.
            server.load(new File("target/classes"));
            assertTrue(waitFor(() -> out.toString().contains("[BannedWordsEffective] " + answer[1])));
        }
        // Restores the empty list for the startup checks of later tests.
        versions = "[]";
    }
}
