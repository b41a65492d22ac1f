/*
 * Unlike the Android Gradle plugin, this registers assembleRelease and processDebugJavaRes with no
 * actions, so nothing is compiled or packaged. Only the main source set exists.
 */
package com.android.build.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.SourceDirectorySet;

/**
 * Plain stand-in for the Android Gradle plugin (id com.android.application), which no registry
 * here serves. It holds only what MTPlugin uses and compiles nothing: the release APK is taken as
 * already built.
 */
public class AppPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getConfigurations().create("implementation");
        project.getConfigurations().create("compileOnly");
        project.getExtensions().add("android", new Android(project));
        project.getTasks().register("assembleRelease");
        project.getTasks().register("processDebugJavaRes");
    }

    /** The android { } block. */
    public static class Android {

        private final SourceSets sourceSets;

        private final DefaultConfig defaultConfig = new DefaultConfig();

        Android(Project project) {
            sourceSets = new SourceSets(project.getObjects().sourceDirectorySet("resources", "main resources"));
        }

        public SourceSets getSourceSets() {
            return sourceSets;
        }

        public DefaultConfig getDefaultConfig() {
            return defaultConfig;
        }
    }

    /** android.sourceSets, with the main source set only. */
    public static class SourceSets {

        private final SourceSet main;

        SourceSets(SourceDirectorySet mainResources) {
            main = new SourceSet(mainResources);
        }

        public SourceSet getByName(String name) {
            if (!name.equals("main")) {
                throw new IllegalArgumentException("No source set named " + name);
            }
            return main;
        }
    }

    public static class SourceSet {

        private final SourceDirectorySet resources;

        SourceSet(SourceDirectorySet resources) {
            this.resources = resources;
        }

        public SourceDirectorySet getResources() {
            return resources;
        }
    }

    public static class DefaultConfig {

        private Integer minSdk;

        public Integer getMinSdk() {
            return minSdk;
        }

        public void setMinSdk(Integer minSdk) {
            this.minSdk = minSdk;
        }
    }
}
