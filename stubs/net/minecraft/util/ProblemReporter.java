// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: collects load/save problems; ScopedCollector logs them on close.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        public ProblemReporter forChild(PathElement e) { return this; }
        public void report(Problem p) {}
    };

    ProblemReporter forChild(PathElement element);
    void report(Problem problem);

    @FunctionalInterface
    interface PathElement { String get(); }

    interface Problem { String description(); }

    class Collector implements ProblemReporter {
        protected final PathElement root;
        protected final List<String> problems = new ArrayList<>();

        public Collector() { this(() -> ""); }
        public Collector(PathElement root) { this.root = root; }
        public ProblemReporter forChild(PathElement e) {
            Collector parent = this;
            return new ProblemReporter() {
                public ProblemReporter forChild(PathElement c) { return parent.forChild(() -> e.get() + "." + c.get()); }
                public void report(Problem p) { parent.problems.add(e.get() + ": " + p.description()); }
            };
        }
        public void report(Problem p) { problems.add(root.get() + ": " + p.description()); }
        public boolean isEmpty() { return problems.isEmpty(); }
        public String getTreeReport() { return String.join("\n", problems); }
    }

    class ScopedCollector extends Collector implements AutoCloseable {
        private final Logger logger;

        public ScopedCollector(Logger logger) { this(() -> "", logger); }
        public ScopedCollector(PathElement root, Logger logger) { super(root); this.logger = logger; }
        @Override public void close() {
            if (!isEmpty()) logger.warn("[{}] Problems found:\n{}", root.get(), getTreeReport());
        }
    }
}
