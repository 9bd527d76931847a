// Stand-in for a device with two storage volumes besides internal storage (shared storage and an
// SD card): Context.getExternalFilesDirs and getExternalCacheDirs list one app folder on each, in
// volume order, as Android does. Robolectric alone offers one volume.
// Use in a test with @Config(shadows = TwoVolumes.class); TwoVolumes.volume(1) and (2) are the roots.
package storagevolumes;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class TwoVolumes extends ShadowContextImpl {
    public static File volume(int n) {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("volume" + n).toFile();
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        return appDirs("files");
    }

    @Implementation
    protected File[] getExternalCacheDirs() {
        return appDirs("cache");
    }

    private static File[] appDirs(String kind) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        File[] dirs = {new File(volume(1), "Android/data/" + pkg + "/" + kind),
                new File(volume(2), "Android/data/" + pkg + "/" + kind)};
        for (File d : dirs) d.mkdirs();
        return dirs;
    }
}
