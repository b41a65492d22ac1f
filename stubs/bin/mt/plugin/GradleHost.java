/*
 * Builds an app project with ProjectBuilder, fires its after-evaluate listeners and runs
 * packagePlugin's actions in place of a Gradle build.
 */
package bin.mt.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.android.build.gradle.AppPlugin;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * The example: plays the part of the Gradle command line, which can't be had here, for an app
 * whose build.gradle applies com.android.application and bin.mt.plugin, then runs packagePlugin.
 *
 * Arguments: release APK, pluginID, pushTarget, and minSdk (left out, it is never set).
 */
public class GradleHost {

    public static void main(String[] args) {
        try {
            var project = newApp(new File("target/example-app"), new File(args[0]), args[1], args[2],
                    args.length > 3 ? Integer.valueOf(args[3]) : null);
            evaluate(project);
            var task = packagePlugin(project);
            System.out.println(task.getOutputMtpFile().get());
            System.out.println(task.getOutputPackedMtpFile().get());
            System.out.println(task.getOutputPackedPusherConf().get());
        } catch (Throwable e) {
            // ProjectBuilder's threads would keep the JVM alive
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * An app project in dir with its release APK in place, both plugins applied by id, and the
     * settings of its build.gradle (a null minSdk is left unset).
     */
    static Project newApp(File dir, File apk, String pluginID, String pushTarget, Integer minSdk) throws IOException {
        var project = ProjectBuilder.builder().withProjectDir(dir).build();
        var target = project.file("build/intermediates/apk/release/app-release-unsigned.apk");
        target.getParentFile().mkdirs();
        Files.copy(apk.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        project.getPluginManager().apply("com.android.application");
        project.getPluginManager().apply("bin.mt.plugin");
        var android = (AppPlugin.Android) project.getExtensions().getByName("android");
        android.getDefaultConfig().setMinSdk(minSdk);
        var conf = project.getExtensions().getByType(MTPluginConfig.class);
        conf.setPluginID(pluginID);
        conf.setPushTarget(pushTarget);
        return project;
    }

    /** Ends evaluation as Gradle does: ProjectBuilder's evaluate() looks for Gradle's module jars. */
    static void evaluate(Project project) {
        ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
    }

    /** Runs packagePlugin's actions, after making the folders of its outputs as Gradle does. */
    static MTPluginPackingTask packagePlugin(Project project) {
        var task = (MTPluginPackingTask) project.getTasks().getByName("packagePlugin");
        for (var file : task.getOutputs().getFiles()) {
            file.getParentFile().mkdirs();
        }
        // Unlike a Gradle build, this neither runs the task's dependencies, such as
        // assembleRelease, first nor makes an up-to-date check.
        for (var action : task.getActions()) {
            action.execute(task);
        }
        return task;
    }
}
