package it.dcl.autobusaroundmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import backend.BackendServer;

import com.google.android.material.navigation.NavigationView;

import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.activities.HomeActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: launches, waits for its background work, reads the screen. */
public final class AppTestSupport {
    static {
        // Before any app class reads the addresses: they are static finals.
        try {
            BackendServer.start();
        } catch (IOException e) {
            // A server that cannot start fails the class load, so every test using this class
            // fails at once.
            throw new ExceptionInInitializerError(e);
        }
    }

    private AppTestSupport() {
    }

    /** Sets the replacement server's clock for each test, and has the server running after it. */
    public static TestRule serverAt(LocalTime time) {
        // The clock is set before each test; after it the clock is cleared and the server started
        // again, since tests such as BikeMITest stop it.
        return new ExternalResource() {
            @Override
            protected void before() {
                BackendServer.now = time;
            }

            @Override
            protected void after() {
                BackendServer.now = null;
                try {
                    BackendServer.start();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /** Runs the main looper, letting the app's background tasks finish, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up after 20 s of wall time, so a condition that never holds fails the test instead
        // of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs only what is due on the main looper; background threads finish on their own,
            // hence the short sleep between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so this also ends the loop.
                fail("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts HomeActivity as the launcher does and waits for the home screen. */
    public static HomeActivity launchHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.content_frame) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        // A first launch shows what is new: OK closes it.
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        // Later launches show no dialog, so there may be none to close.
        if (whatsNew != null) {
            whatsNew.dismiss();
        }
        // With the dialog gone, the window has the focus again.
        controller.windowFocusChanged(true);
        return activity;
    }

    /** Taps a drawer entry, as a person does from the open drawer. */
    public static void openDrawerItem(HomeActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.nav_drawer);
        // Opened first, so the tap comes from an open drawer as in the app.
        drawer.openDrawer(GravityCompat.START);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // The drawer slides shut: nothing draws here, so its animation is stepped by hand.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        // A condition that already holds runs the looper exactly once, for the work the tap
        // posted.
        idleUntil(() -> true);
    }

    /** Taps the row at that position of a list on screen. */
    public static void clickRow(ListView list, int position) {
        // Waits until the list holds that zero-based row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The row is built from the adapter, not taken from the screen, so a row out of view still
        // works; the id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleUntil(() -> true);
    }

    /** Starts the activity that the app asked for last. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the intent off the queue: a second call gets the next one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // With nothing started the intent is null and this throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the app's own intent, so its extras reach the activity.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idleUntil(() -> true);
        return activity;
    }

    /** From a drawer list, taps a line and then one of its stops: its page opens. */
    public static DetailFermataActivity openStop(HomeActivity home, int drawerItem, int line, int stop) {
        openDrawerItem(home, drawerItem);
        // First the drawer screen's line list, then the stop list of the chosen line.
        clickRow(home.findViewById(R.id.lista_linee), line);
        clickRow(home.findViewById(android.R.id.list), stop);
        return startNext(home, DetailFermataActivity.class);
    }

    /** The message of the latest dialog still showing, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an error already closed does not show in later
        // checks.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Every text shown in the view tree, one a line. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder sb) {
        // Invisible and gone views are skipped with all their children, as a person would not see
        // them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no blank lines; every text ends with a newline, the last one too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
