/*
 * Runs MTPlugin against a sample release APK through GradleHost. It checks that applying the
 * plugin adds its dependencies and that evaluation wires the resource folder and packagePlugin
 * into the task graph. It checks that packing writes the .mtp with its manifest and chosen
 * entries. It also checks that broken setups fail with readable messages. Each test builds its
 * projects in a fresh temporary folder and calls evaluate before packagePlugin is looked up, since
 * the wiring is checked only after evaluation.
 */
package bin.mt.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.gradle.AppPlugin;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class MTPluginTest {

    /**
     * The path is relative to the working folder, so the tests must run from the project root. The
     * APK must hold classes.dex, classes4.dex and assets/hello.txt.
     */
    private static final File SAMPLE_APK = new File("stubs/sample-release.apk");

    @Test
    void applyAddsDependenciesAndWiresTasksAfterEvaluation(@TempDir File dir) throws IOException {
        var project = GradleHost.newApp(dir, SAMPLE_APK, "com.example.demo", "com.example.target", 21);
        // Both dependencies already exist right after apply, before evaluation, and their
        // coordinates are compared exactly, so a version change in MTPlugin must be mirrored here.
        assertEquals(List.of("bin.mt.plugin:pusher:1.0.0-alpha"), dependencies(project, "implementation"));
        assertEquals(List.of("bin.mt.plugin:api:3.0.0-alpha4"), dependencies(project, "compileOnly"));

        GradleHost.evaluate(project);
        var android = (AppPlugin.Android) project.getExtensions().getByName("android");
        assertTrue(android.getSourceSets().getByName("main").getResources().getSrcDirs()
                .contains(project.file("build/intermediates/mt-plugin/resources")));
        var packageTask = project.getTasks().getByName("packagePlugin");
        assertEquals("mt-plugin", packageTask.getGroup());
        // The only task packagePlugin depends on is assembleRelease, the task that produces the
        // release APK that packagePlugin reads.
        assertEquals(Set.of(project.getTasks().getByName("assembleRelease")),
                packageTask.getTaskDependencies().getDependencies(packageTask));
        // processDebugJavaRes depends on packagePlugin, so the packed outputs exist before the
        // debug Java resources are processed.
        var processRes = project.getTasks().getByName("processDebugJavaRes");
        assertEquals(Set.of(packageTask), processRes.getTaskDependencies().getDependencies(processRes));
    }

    @Test
    void packagePluginPacksTheReleaseApk(@TempDir File dir) throws IOException {
        var project = GradleHost.newApp(dir, SAMPLE_APK, "com.example.demo", "com.example.target", 21);
        GradleHost.evaluate(project);
        var task = GradleHost.packagePlugin(project);
        // What the task reads is its input, so a new APK or push target makes it run again
        var apkFile = project.file("build/intermediates/apk/release/app-release-unsigned.apk");
        assertEquals(Set.of(apkFile), task.getInputs().getFiles().getFiles());
        assertFalse(task.getOutputs().getFiles().contains(apkFile));
        assertEquals("com.example.target", task.getInputs().getProperties().get("pushTarget"));

        // The whole file is compared, so it must be this single line with no trailing newline.
        assertEquals("mtPackageName=com.example.target",
                Files.readString(task.getOutputPackedPusherConf().get().getAsFile().toPath()));
        var mtp = project.file("build/outputs/mt-plugin/com.example.demo.mtp");
        // The packed copy must match, byte for byte, the .mtp in build/outputs/mt-plugin, which is
        // named after pluginID.
        assertArrayEquals(Files.readAllBytes(mtp.toPath()),
                Files.readAllBytes(task.getOutputPackedMtpFile().get().getAsFile().toPath()));
        try (var zip = new ZipFile(mtp); var apk = new ZipFile(SAMPLE_APK)) {
            // The set is exact, so any extra entry taken from the APK, or a missing one, fails the
            // test.
            assertEquals(Set.of("manifest.json", "classes.dex", "classes4.dex", "assets/hello.txt"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
            // The placeholder has become 21, the minSdk passed to newApp.
            assertEquals("{\"pluginID\":\"com.example.demo\",\"pluginSdkVersion\":3,\"minAndroidVersion\":21}",
                    new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes()));
            // These two entries are copied unchanged, so their bytes must equal the APK's.
            for (var name : List.of("classes4.dex", "assets/hello.txt")) {
                assertArrayEquals(apk.getInputStream(apk.getEntry(name)).readAllBytes(),
                        zip.getInputStream(zip.getEntry(name)).readAllBytes());
            }
            // classes.dex is parsed rather than compared with the APK's, and must define exactly
            // the three types below. The stream is wrapped in a BufferedInputStream because
            // dexlib2 needs mark and reset to read the header.
            var dex = DexBackedDexFile.fromInputStream(null,
                    new BufferedInputStream(zip.getInputStream(zip.getEntry("classes.dex"))));
            assertEquals(Set.of("Lcom/example/demo/MainPlugin;", "Lcom/example/demo/Second;", "Lcom/example/demo/lib/R;"),
                    dex.getClasses().stream().map(cls -> cls.getType()).collect(Collectors.toSet()));
        }
    }

    @Test
    void brokenSetupsStopTheBuild(@TempDir File dir) throws IOException {
        var bare = ProjectBuilder.builder().withProjectDir(new File(dir, "bare")).build();
        // Without com.android.application applied first, applying bin.mt.plugin fails with a
        // message naming Android Application.
        assertFails("Android Application", () -> bare.getPluginManager().apply("bin.mt.plugin"));

        var noMinSdk = GradleHost.newApp(new File(dir, "noMinSdk"), SAMPLE_APK, "com.example.demo", "com.example.target", null);
        // A null minSdk is never set, so the after-evaluate step fails while configuring the
        // source sets.
        assertFails("Failed to configure Android source sets", () -> GradleHost.evaluate(noMinSdk));

        // Settings are checked when packagePlugin is configured
        var settings = new String[][] {{" ", "com.example.target", "pluginID"},
                {"a/b", "com.example.target", "pluginID"}, {"com.example.demo", "", "pushTarget"}};
        // Each row holds pluginID, pushTarget and the text the error must contain. For example, "
        // " is blank and so gives "mtPlugin.pluginID is not set", while "a/b" fails the
        // dotted-name pattern.
        for (var i = 0; i < settings.length; i++) {
            // A folder per row keeps each project's copied APK and build outputs apart.
            var project = GradleHost.newApp(new File(dir, "settings" + i), SAMPLE_APK, settings[i][0], settings[i][1], 21);
            GradleHost.evaluate(project);
            assertFails(settings[i][2], () -> project.getTasks().getByName("packagePlugin"));
        }

        // The only entry here is an empty classes2.dex, so packing finds no classes.dex and stops.
        var apk = new File(dir, "no-classes-dex.apk");
        try (var out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("classes2.dex"));
        }
        var noDex = GradleHost.newApp(new File(dir, "noDex"), apk, "com.example.demo", "com.example.target", 21);
        GradleHost.evaluate(noDex);
        assertFails("classes.dex not found", () -> GradleHost.packagePlugin(noDex));
    }

    /**
     * Renders each dependency as group:name:version, in declaration order, for comparison with the
     * expected coordinates.
     */
    private static List<String> dependencies(Project project, String configuration) {
        return project.getConfigurations().getByName(configuration).getDependencies().stream()
                .map(dep -> dep.getGroup() + ":" + dep.getName() + ":" + dep.getVersion()).toList();
    }

    /** Asserts that the call fails with the text somewhere in the chain of causes. */
    private static void assertFails(String text, Executable call) {
        var messages = new StringBuilder();
        // The loop walks the whole cause chain, because the expected text may sit on a wrapped
        // cause rather than on the outer exception.
        for (Throwable e = assertThrows(Exception.class, call); e != null; e = e.getCause()) {
            messages.append(e.getMessage()).append('\n');
        }
        // The supplier builds the failure message only when needed, showing every collected
        // message when the text is missing.
        assertTrue(messages.toString().contains(text), messages::toString);
    }
}
