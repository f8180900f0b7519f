package ralvivex.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ralvivex.com.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: runs the main looper, and launches the activity that an intent
 * the app sent names, as Android would.
 */
public final class Host {

    public static void idle() {
        // Runs every task now due on the main looper; without it, results the activity posts back
        // to the main thread would not yet be applied when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so the caller's expected type decides T and a mismatch surfaces
        // as a ClassCastException where the result is assigned; an intent without a component,
        // including a null intent, fails here with a NullPointerException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches what the activity started last. */
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the recorded intent off the shadow's list, so it cannot be
        // followed twice.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    public static MainActivity startMain() throws ClassNotFoundException {
        return launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    public static MenuItem menuItem(Activity activity, int id) {
        // Tests pass string resource ids such as R.string.btn_share as item ids, because those are
        // the ids the menu items carry.
        return toolbar(activity).getMenu().findItem(id);
    }

    public static void clickMenu(Activity activity, int id) {
        // Flags 0 fires the item's handler as a tap would.
        toolbar(activity).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The texts of a container's children, "-" for a divider. */
    public static List<String> texts(ViewGroup container, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // A child that is itself a TextView gives its own text; otherwise the TextView with
            // textId inside it is used, and a child holding neither, such as a divider, gives "-".
            View text = child instanceof TextView ? child : child.findViewById(textId);
            texts.add(text == null ? "-" : ((TextView) text).getText().toString());
        }
        return texts;
    }

    /** The length bytes at a descriptor's offset, as text. */
    public static String readAt(FileDescriptor fd, long offset, int length) {
        try {
            ByteBuffer bytes = ByteBuffer.allocate(length);
            // A positional read leaves the channel's own position alone; it fills at most length
            // bytes, and any bytes not read stay zero.
            new FileInputStream(fd).getChannel().read(bytes, offset);
            // The whole buffer is decoded as UTF-8, so AudioTest gets back the same "clip <path>"
            // text that SampleExpansion stored for an entry.
            return new String(bytes.array(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked so this can be called from the lambda passed to
            // DataSource.setFileDescriptorTransform.
            throw new RuntimeException(e);
        }
    }
}
