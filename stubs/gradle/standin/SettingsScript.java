// Part of the stubs/gradle stand-in: the base class that settings.gradle runs on, holding the one
// part of Gradle's Settings that the example uses, include(...).
package standin;

import java.util.ArrayList;
import java.util.List;

import groovy.lang.Script;

public abstract class SettingsScript extends Script {
    final List<String> includes = new ArrayList<>();

    /**
     * Gradle's other Settings members, such as pluginManagement, are missing here.
     */
    public void include(String... projectPaths) {
        includes.addAll(List.of(projectPaths));
    }
}
