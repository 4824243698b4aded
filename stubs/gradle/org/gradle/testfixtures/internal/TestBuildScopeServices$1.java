// Part of the stubs/gradle stand-in: the empty marker class that the constructor of
// TestBuildScopeServices$EmptyGradleProperties takes, as in gradle-api.
package org.gradle.testfixtures.internal;

class TestBuildScopeServices$1 {
}
