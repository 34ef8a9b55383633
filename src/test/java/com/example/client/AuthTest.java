/*
 * Runs login against a local TestBackend. One test checks that an expired token causes exactly one
 * fresh login and one retry of the refused call. The other checks that the token survives a
 * singleton reset and that a failed login clears it.
 */
package com.example.client;

import static com.example.client.TestSupport.*;
import static org.junit.Assert.*;

import com.example.client.network.ApiClient;
import com.example.client.network.AuthManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @After
    public void tearDown() {
        // Singletons keep the token between tests, so each test starts from a fresh state.
        resetSingletons();
    }

    @Test
    public void expiredTokenMakesApiClientLogInAgainAndRetryOnce() throws Exception {
        try (TestBackend backend = new TestBackend().withSampleDevice(DEVICE_ID)) {
            ApiClient api = new ApiClient();
            assertTrue(api.login());
            // From here the backend refuses the token issued so far, so the next API call is
            // rejected.
            backend.expireToken();

            assertTrue(api.getPlaylistById("pl-1").contains("it-2"));
            // The retry path logs in once more, which makes two logins in total, and stores the
            // second token.
            assertEquals(2, backend.logins.get());
            assertEquals("jwt-2", AuthManager.getInstance().getJwtToken());
            // login, refused playlist call, second login, retried call
            assertEquals(4, backend.server.getRequestCount());
        }
    }

    @Test
    public void tokenSurvivesRestartAndWrongSecretLeavesNone() throws Exception {
        try (TestBackend backend = new TestBackend()) {
            assertTrue(AuthManager.getInstance().login());
            // Acts as a process restart, so the token read next must come from stored state, not
            // from memory.
            resetSingletons();
            assertEquals("jwt-1", AuthManager.getInstance().getJwtToken());

            // Login now fails, and the assertions below show that the earlier token is dropped
            // rather than kept.
            backend.secret = "not-the-compiled-secret";
            assertFalse(AuthManager.getInstance().login());
            assertNull(AuthManager.getInstance().getJwtToken());
            // the 401 that login could not recover still reads as not registered
            assertEquals("DEVICE_UNREGISTERED", new ApiClient().verifyDevice(DEVICE_ID));
        }
    }
}
