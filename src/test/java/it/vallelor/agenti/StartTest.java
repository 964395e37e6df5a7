package it.vallelor.agenti;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher opens the login form; its picture is left in target/screens/login.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        LoginActivity login = TestSupport.launch();
        assertTrue(TestSupport.visible(login, R.id.loginBox));
        TestSupport.screenshot(login, "login");
    }
}
