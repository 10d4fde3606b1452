/*
 * Checks CompletionStore's completed-figure lists under Robolectric, with pixel and panel (svg)
 * figures kept apart. It covers marking, unmarking, resetting and reading back, and reading a list
 * file written in Shift_JIS.
 */
package app.figure;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class CompletionStoreTest {

    /**
     * Compared as sets, so the checks ignore order and repeats.
     */
    private static HashSet<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void marksUnmarksAndReloadsPixelAndPanelFigures() {
        Context context = RuntimeEnvironment.getApplication();
        CompletionStore.markCompleted("cat");
        CompletionStore.markCompleted("dog");
        CompletionStore.markCompleted("cat");
        CompletionStore.markSvgCompleted("rose");
        CompletionStore.markSvgCompleted("tulip");

        assertEquals(set("cat", "dog"), CompletionStore.loadCompleted());
        assertEquals(set("rose", "tulip"), CompletionStore.loadCompletedSvg());

        CompletionStore.unmarkCompleted("cat");
        // Each removal touches only its own list, so dog and tulip remain.
        CompletionStore.resetFigure("rose", context);

        assertEquals(set("dog"), CompletionStore.loadCompleted());
        assertEquals(set("tulip"), CompletionStore.loadCompletedSvg());
    }

    @Test
    public void readsAListWrittenInAnotherCharset() throws Exception {
        // comp/comp.txt under the data root is the file loadCompleted reads here.
        File dir = new File(AppStorage.getRootPath() + "comp");
        dir.mkdirs();
        // One name per line, encoded as Shift_JIS; the non-ASCII names must come back intact.
        Files.write(new File(dir, "comp.txt").toPath(), "cat\nねこ\nいぬ\nさくら\n".getBytes("Shift_JIS"));

        assertEquals(set("cat", "ねこ", "いぬ", "さくら"), CompletionStore.loadCompleted());

        // Marking after such a read keeps every earlier name alongside the new one.
        CompletionStore.markCompleted("rose");
        assertEquals(set("cat", "ねこ", "いぬ", "さくら", "rose"), CompletionStore.loadCompleted());
    }
}
