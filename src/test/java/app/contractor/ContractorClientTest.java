/*
 * Drives ContractorClient's login against the contractor server that StandInServers starts, and
 * reads the reply the client posts to a main-looper Handler. The handler keeps copies of the
 * messages, and next() pumps the looper until one arrives. A right password is expected to give
 * what 101 with arg1 1 and to store the domain and user name in LightPrefs. A wrong one gives what
 * -2 with code 10001 in obj and leaves the stored domain empty.
 */
package app.contractor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.LightPrefs;
import server.ContractorServer;
import server.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ContractorClientTest {

    private final List<Message> messages = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Android recycles a Message once handleMessage returns, so a copy from Message.obtain
            // is kept instead.
            messages.add(Message.obtain(msg));
        }
    };

    private ContractorServer server;

    @Before
    public void startServer() throws Exception {
        // The servers start before each test, so the server's url, username and password are valid
        // in it.
        StandInServers.start();
        server = StandInServers.contractor();
    }

    @Test
    public void loginWithTheRightPasswordStoresTheAccountAndReadsTheVersion() throws Exception {
        new ContractorClient(handler).login(server.username(), server.password(), server.url());

        Message reply = next();
        assertEquals(101, reply.what);
        assertEquals(1, reply.arg1);
        assertEquals(server.url(), LightPrefs.getTcDomain());
        assertEquals(server.username(), LightPrefs.getTcUserName());
    }

    @Test
    public void loginWithAWrongPasswordIsRefusedWithItsCode() throws Exception {
        new ContractorClient(handler).login(server.username(), "not-the-password", server.url());

        Message reply = next();
        assertEquals(-2, reply.what);
        assertEquals(10001, reply.obj);
        assertEquals("", LightPrefs.getTcDomain());
    }

    private Message next() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        // The reply comes from another thread through the main looper, so the loop both idles the
        // looper to deliver it and sleeps so that thread can run, giving up after 20 s.
        while (messages.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one reply is required: none within the deadline, or a second message, fails
        // here.
        assertEquals("replies from the contractor server", 1, messages.size());
        return messages.get(0);
    }
}
