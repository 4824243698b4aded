// Stand-in for the `gradle` command line, which no registry serves. ProjectBuilder gives Gradle's
// real project model; this applies the build scripts, fires projectsEvaluated and runs the named
// tasks with their dependencies, onlyIf, NO-SOURCE skip and finalizers, in one JVM.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import groovy.lang.GroovyShell;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.TaskOutputsInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.internal.tasks.TaskExecutionOutcome;
import org.gradle.api.internal.tasks.TaskStateInternal;
import org.gradle.testfixtures.ProjectBuilder;

public final class GradleStandIn {
    private final Set<Task> done = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        List<String> taskNames = new ArrayList<>();
        boolean continuous = false;
        for (String arg : args) {
            if (arg.startsWith("-P") || arg.startsWith("-D")) {
                String[] pair = arg.substring(2).split("=", 2);
                String prefix = arg.startsWith("-P") ? "org.gradle.project." : "";
                System.setProperty(prefix + pair[0], pair.length > 1 ? pair[1] : "");
            } else if (arg.equals("-t") || arg.equals("--continuous")) {
                continuous = true;
            } else if (!arg.startsWith("-")) {
                taskNames.add(arg);
            }
        }
        File rootDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        Project root = ProjectBuilder.builder()
            .withProjectDir(rootDir)
            .withName(rootDir.getName())
            .withGradleUserHomeDir(new File(System.getProperty("user.home"), ".gradle"))
            .build();
        File settingsFile = new File(rootDir, "settings.gradle");
        if (settingsFile.isFile()) {
            CompilerConfiguration compiler = new CompilerConfiguration();
            compiler.setScriptBaseClass(SettingsScript.class.getName());
            SettingsScript settings = (SettingsScript) new GroovyShell(GradleStandIn.class.getClassLoader(), compiler).parse(settingsFile);
            settings.run();
            for (String path : settings.includes) {
                String name = path.replaceFirst("^:", "");
                ProjectBuilder.builder().withParent(root).withName(name).withProjectDir(new File(rootDir, name)).build();
            }
        }
        for (Project project : root.getAllprojects()) {
            // Marked configured, as Gradle does, so that resolving a project dependency does not
            // evaluate the project again (which needs an installation).
            ProjectStateInternal state = ((ProjectInternal) project).getState();
            state.toBeforeEvaluate();
            state.toEvaluate();
            File script = project.file("build.gradle");
            if (script.isFile()) {
                project.apply(Map.of("from", script));
            }
            state.toAfterEvaluate();
            ((ProjectInternal) project).getProjectEvaluationBroadcaster().afterEvaluate(project, state);
            state.configured();
        }
        ((GradleInternal) root.getGradle()).getBuildListenerBroadcaster().projectsEvaluated(root.getGradle());

        GradleStandIn build = new GradleStandIn();
        try {
            for (String name : taskNames) {
                if (name.startsWith(":")) {
                    build.run(root.getTasks().getByPath(name));
                } else {
                    for (Project project : root.getAllprojects()) {
                        Task task = project.getTasks().findByName(name);
                        if (task != null) {
                            build.run(task);
                        }
                    }
                }
            }
        } catch (Exception failure) {
            System.err.println("\nFAILURE: Build failed with an exception.");
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                System.err.println("> " + cause);
            }
            System.err.println("\nBUILD FAILED");
            System.exit(1);
        }
        System.out.println("\nBUILD SUCCESSFUL");
        if (continuous) {
            System.out.println("Waiting for changes to input files...");
            // Unlike Gradle's continuous build, which reruns the tasks when their inputs change,
            // this only blocks until the process is stopped.
            new CountDownLatch(1).await();
        }
        System.exit(0);
    }

    private void run(Task task) throws Exception {
        if (!done.add(task)) {
            return;
        }
        // Only task dependencies and finalizers are followed; mustRunAfter and shouldRunAfter
        // orderings, which Gradle honours, are ignored.
        for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
            run(dependency);
        }
        try {
            execute((TaskInternal) task);
        } finally {
            for (Task finalizer : task.getFinalizedBy().getDependencies(task)) {
                run(finalizer);
            }
        }
    }

    private void execute(TaskInternal task) throws Exception {
        TaskStateInternal state = task.getState();
        if (!task.getOnlyIf().isSatisfiedBy(task)) {
            System.out.println("> Task " + task.getPath() + " SKIPPED");
            state.setOutcome(TaskExecutionOutcome.SKIPPED);
            return;
        }
        if (task.getInputs().getHasSourceFiles() && task.getInputs().getSourceFiles().isEmpty()) {
            System.out.println("> Task " + task.getPath() + " NO-SOURCE");
            state.setOutcome(TaskExecutionOutcome.NO_SOURCE);
            return;
        }
        // No up-to-date or build cache check is made, so every task that gets this far runs its
        // actions, where Gradle could report UP-TO-DATE or FROM-CACHE.
        System.out.println("> Task " + task.getPath());
        ((TaskOutputsInternal) task.getOutputs()).setPreviousOutputFiles(task.getProject().files());
        for (File output : task.getOutputs().getFiles()) {
            output.getParentFile().mkdirs();
        }
        try {
            for (Action<? super Task> action : task.getTaskActions()) {
                action.execute(task);
            }
        } catch (RuntimeException failure) {
            throw new RuntimeException("Execution failed for task '" + task.getPath() + "'.", failure);
        }
        state.setOutcome(TaskExecutionOutcome.EXECUTED);
    }
}
