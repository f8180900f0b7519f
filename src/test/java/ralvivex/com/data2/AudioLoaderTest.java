/*
 * Drives AudioLoader.loadAudio on a bare Robolectric activity, with and without the sample
 * expansion file installed. Each callback is recorded as one line of text, so a test can compare
 * the whole sequence at once. Paths load one at a time, and each is followed by Host.idle, so its
 * callback has arrived before the next path starts.
 */
package ralvivex.com.data2;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralvivex.com.Host;
import ralvivex.com.SampleExpansion;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {
    private Activity activity;
    /**
     * One entry per callback, in arrival order: "path = content" on success and "path: message" on
     * error.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() {
        // Each test starts from freshStart; the first test relies on it leaving no expansion file
        // installed.
        SampleExpansion.freshStart();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void load(String... paths) {
        for (String path : paths) {
            AudioLoader.getInstance().loadAudio(activity, path, new AudioLoader.AudioCallback() {
                @Override
                public void onFileReady(String sourcePath, FileDescriptor descriptor, int offset, int length) {
                    // Host.readAt turns the descriptor, offset and length into text, so the result
                    // shows which stored clip was actually opened.
                    results.add(sourcePath + " = " + Host.readAt(descriptor, offset, length));
                }

                @Override
                public void onError(String sourcePath, String message) {
                    results.add(sourcePath + ": " + message);
                }
            });
            // Draining the main looper here keeps results in the same order as the paths.
            Host.idle();
        }
    }

    @Test
    public void withoutTheExpansionFileEveryClipIsAnError() {
        load("/greetings/sentence/hello.mp3");
        assertEquals(Arrays.asList("/greetings/sentence/hello.mp3: Error"), results);
    }

    @Test
    public void findsTheCapitalisedFolderFirstThenTheLowerCaseOne() throws Exception {
        SampleExpansion.install(activity);
        // The second path asks for "Practice", but the expected content names "practice", so the
        // loader fell back to the lower-case folder. MISSING_CLIP is in neither folder and gives
        // "File Not Found", unlike the case with no expansion file, which gives "Error".
        load("/hotel/sentence/two_coffees.mp3", "/hotel/Practice/complaint_practice.mp3", SampleExpansion.MISSING_CLIP);
        assertEquals(Arrays.asList(
                "/hotel/sentence/two_coffees.mp3 = clip /hotel/sentence/two_coffees.mp3",
                "/hotel/Practice/complaint_practice.mp3 = clip /hotel/practice/complaint_practice.mp3",
                SampleExpansion.MISSING_CLIP + ": File Not Found"), results);
    }
}
