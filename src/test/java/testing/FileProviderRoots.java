package testing;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** FileProvider keeps the roots it read in a static cache, but each Robolectric test has its own folders. */
public final class FileProviderRoots {
    public static void forget() throws Exception {
        // Looked up by name; getDeclaredField throws NoSuchFieldException if FileProvider has no
        // such field.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
