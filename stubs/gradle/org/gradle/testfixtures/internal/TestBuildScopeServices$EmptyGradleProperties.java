// Part of the stubs/gradle stand-in for the `gradle` command: ProjectBuilder answers every Gradle
// property with null; this class of the same binary name, ahead of gradle-api on the classpath,
// answers them from the system properties org.gradle.project.<name>, as Gradle does for -P.
package org.gradle.testfixtures.internal;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.internal.properties.GradleProperties;

class TestBuildScopeServices$EmptyGradleProperties implements GradleProperties {
    private static final String PREFIX = "org.gradle.project.";

    TestBuildScopeServices$EmptyGradleProperties(TestBuildScopeServices$1 unused) {
    }

    @Override
    public Object find(String name) {
        return System.getProperty(PREFIX + name);
    }

    @Override
    public Map<String, Object> mergeProperties(Map<String, Object> properties) {
        // Gradle's own empty properties hand the argument back unchanged; here the -P system
        // properties go in first, and keys in the argument override them.
        Map<String, Object> merged = new HashMap<>(getProperties());
        merged.putAll(properties);
        return merged;
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        System.getProperties().stringPropertyNames().stream()
            .filter(key -> key.startsWith(PREFIX))
            .forEach(key -> properties.put(key.substring(PREFIX.length()), System.getProperty(key)));
        return properties;
    }
}
