/*
 * A Gradle plugin that works only on Android application projects. It adds two library
 * dependencies and creates the mtPlugin extension. After the build script has been evaluated, it
 * reaches the Android extension through reflection. There it adds a generated resources folder to
 * the main source set and reads the default minimum SDK. It then registers packagePlugin, which
 * runs after assembleRelease and before processDebugJavaRes.
 */
package bin.mt.plugin;

import javax.annotation.Nonnull;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MTPlugin implements Plugin<Project> {

    static final int PLUGIN_SDK_VERSION = 3;
    
    static final String LIB_PLUGIN_PUSHER = "bin.mt.plugin:pusher:1.0.0-alpha";
    
    static final String LIB_PLUGIN_API = "bin.mt.plugin:api:3.0.0-alpha4";
    
    @Override
    public void apply(@Nonnull Project project) {
        // hasPlugin only sees plugins already applied, so the Android application plugin must be
        // applied before this one or the build fails here.
        if (!project.getPlugins().hasPlugin("com.android.application")) {
            throw new IllegalStateException("Packer plugin can only be applied to Android Application projects");
        }
        // The pusher library ends up in the app; compileOnly keeps the API classes off the runtime
        // classpath, so they are not packaged into the APK.
        project.getDependencies().add("implementation", LIB_PLUGIN_PUSHER);
        project.getDependencies().add("compileOnly", LIB_PLUGIN_API);
        project.getExtensions().create("mtPlugin", MTPluginConfig.class);

        // Do things after evaluation
        project.afterEvaluate(this::afterEvaluate);
    }
    
    /**
     * Runs after evaluation so the build script has already filled in the android block;
     * reflection means no Android Gradle Plugin types are needed on this plugin's classpath.
     */
    private void afterEvaluate(@Nonnull Project project) {
        Object extension = project.getExtensions().findByName("android");
        if (extension == null) {
            throw new RuntimeException("Can not find the Android Extension");
        }
        // Configure source sets
        int minAndroidVersion;
        try {
            // android.sourceSets.main.resources.srcDir(...)
            var sourceSets = extension.getClass().getMethod("getSourceSets").invoke(extension);
            var main = sourceSets.getClass().getMethod("getByName", String.class).invoke(sourceSets, "main");
            Object res = main.getClass().getMethod("getResources").invoke(main);
            // The packing task writes pusher.conf and pusher-install.mtp into this folder, so they
            // become Java resources of the app.
            res.getClass().getMethod("srcDir", Object.class).invoke(res, "build/intermediates/mt-plugin/resources");
            // minAndroidVersion = android.defaultConfig.getMinSdk();
            Object config = extension.getClass().getMethod("getDefaultConfig").invoke(extension);
            // If minSdk is unset, unboxing the null throws a NullPointerException, which is caught
            // and rethrown below as the wrapped RuntimeException.
            minAndroidVersion = (Integer) config.getClass().getMethod("getMinSdk").invoke(config);
        } catch (Exception e) {
            throw new RuntimeException("Failed to configure Android source sets", e);
        }
        // Register the package file task
        registerPackageTask(project, minAndroidVersion);
    }

    private void registerPackageTask(@Nonnull Project project, int minAndroid) {
        // register is lazy: this block, including validate(), runs only when the task is actually
        // needed, by which point the extension holds the build script's values.
        var packageTask = project.getTasks().register("packagePlugin", MTPluginPackingTask.class, task -> {
            task.setGroup("mt-plugin");
            task.setDescription("MT Manager Plugin Development");
            // Set configured values
            var conf = project.getExtensions().getByType(MTPluginConfig.class);
            conf.validate();
            task.getMinAndroidVersion().set(minAndroid);
            // The task reads pushTarget when it runs, so it is an input too (pluginID names the output)
            task.getInputs().property("pushTarget", conf.getPushTarget());
            // Fixed path of the unsigned release APK that assembleRelease produces.
            task.getReleaseApkFile().set(project.file("build/intermediates/apk/release/app-release-unsigned.apk"));
            task.getOutputPackedPusherConf().set(project.file("build/intermediates/mt-plugin/resources/pusher.conf"));
            task.getOutputPackedMtpFile().set(project.file("build/intermediates/mt-plugin/resources/pusher-install.mtp"));
            task.getOutputMtpFile().set(project.file("build/outputs/mt-plugin/" + conf.getPluginID() + ".mtp"));
        });
        packageTask.configure(it -> it.dependsOn(project.getTasks().named("assembleRelease")));
        // Resulting order is release APK, then packing into the resources folder, then the debug
        // build collects those files as Java resources.
        project.getTasks().named("processDebugJavaRes").configure(it -> it.dependsOn(packageTask));
    }
}
