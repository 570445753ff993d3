/*
 * Tests the registry against a live embedded Felix framework that is started fresh for each test,
 * using lambda algorithms that append their name to ran so the order of inferences can be
 * asserted. A java.util.logging handler on the registry's logger lets a test act at the moment the
 * registry logs: it can register a service during the registry's scan, start a competing inference
 * during an unregistration, or collect log levels. The tests expect tags split on spaces, commas
 * and semicolons, the later service to win a shared tag, and bad tag values to be refused with
 * SEVERE logs.
 */
package eu.sollerix.cactoopt.behaviourinference.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.sollerix.cactoopt.behaviourinference.IBehaviourInferenceAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

public class BehaviourInferenceAlgorithmRegistryTest {

	private Felix felix;
	private final List<String> ran = new ArrayList<String>();
	/**
	 * Logger.getLogger returns the same logger for the whole JVM, so handlers added here outlive
	 * the test unless stopFramework removes them.
	 */
	private final Logger logger = Logger.getLogger(BehaviourInferenceAlgorithmRegistry.class.getCanonicalName());

	@Before
	public void startFramework() throws Exception {
		felix = Example.start();
	}

	@After
	public void stopFramework() throws Exception {
		felix.stop();
		felix.waitForStop(0);
		// Without this removal, a handler from one test would fire during the next test's logging
		// and register services or start threads there.
		for (final Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
	}

	private void onLog(Consumer<LogRecord> consumer) {
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				consumer.accept(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	private IBehaviourInferenceAlgorithm recording(String name) {
		// The algorithm ignores the machine and the repository and only records that it ran.
		return (vm, repo) -> ran.add(name);
	}

	private void infer(BehaviourInferenceAlgorithmRegistry registry, String applicationType) {
		// A null repository is enough because the recording algorithms never read it.
		registry.inferBehaviour(Example.vm(applicationType), null);
	}

	@Test
	public void findsServicesRegisteredBeforeIt() {
		// Shows that Example.start made Felix pass the system bundle's own context to the
		// Activator.
		assertSame(felix.getBundleContext(), Activator.getContext());
		final IBehaviourInferenceAlgorithm algorithm = recording("web");
		Example.register("web", algorithm);
		final BehaviourInferenceAlgorithmRegistry registry = new BehaviourInferenceAlgorithmRegistry();
		assertEquals(Collections.singleton("web"), registry.getRegisteredTags());
		assertEquals(Collections.singletonList(algorithm), new ArrayList<IBehaviourInferenceAlgorithm>(registry.getRegisteredAlgorithms()));
		assertEquals(1, registry.getRegisteredServices().size());
	}

	@Test
	public void takesUpLaterServicesWithSplitTags() {
		// One registered while the registry scans is taken up too.
		onLog(record -> {
			// The handler runs on the constructor's thread right after its initial lookup has
			// found nothing, so "early" is registered inside the scan.
			if (record.getMessage().startsWith("No behaviour inference algorithms")) {
				Example.register("early", recording("early"));
			}
		});
		final BehaviourInferenceAlgorithmRegistry registry = new BehaviourInferenceAlgorithmRegistry();
		Example.register("a b,c;d", recording("abcd"));
		// "a b,c;d" gives four tags, which with "early" makes five tags from two services.
		assertEquals(new HashSet<String>(Arrays.asList("early", "a", "b", "c", "d")), registry.getRegisteredTags());
		assertEquals(2, registry.getRegisteredServices().size());
	}

	@Test
	public void infersWithTheAlgorithmOfTheApplicationType() {
		Example.register("web", recording("web"));
		Example.register("batch", recording("batch"));
		infer(new BehaviourInferenceAlgorithmRegistry(), "batch");
		assertEquals(Collections.singletonList("batch"), ran);
	}

	@Test
	public void unregisteringGivesSharedTagsBack() throws InterruptedException {
		final BehaviourInferenceAlgorithmRegistry registry = new BehaviourInferenceAlgorithmRegistry();
		final ServiceRegistration<IBehaviourInferenceAlgorithm> first = Example.register("web http", recording("first"));
		final ServiceRegistration<IBehaviourInferenceAlgorithm> second = Example.register("batch;http", recording("second"));
		infer(registry, "http");
		// An inference started while the tags are rebuilt waits for them.
		final Thread inference = new Thread(() -> infer(registry, "http"));
		onLog(record -> {
			if (record.getMessage().contains("unregistered")) {
				inference.start();
				// Spins until the inference thread is BLOCKED on a monitor or has ended, and only
				// then lets the unregistration go on.
				while (inference.isAlive() && inference.getState() != Thread.State.BLOCKED) {
					Thread.yield();
				}
			}
		});
		second.unregister();
		inference.join();
		infer(registry, "http");
		assertEquals(Arrays.asList("second", "first", "first"), ran);
		// "batch" disappears with the second service, while "http" falls back to the first.
		assertEquals(new HashSet<String>(Arrays.asList("web", "http")), registry.getRegisteredTags());
		assertEquals(1, registry.getRegisteredServices().size());
		// Registering the remaining service again leaves it gotten once.
		assertTrue(Activator.getContext().ungetService(first.getReference()));
		// ungetService gives true on the first call and false on the second, which proves the
		// registry held exactly one use of the service.
		assertFalse(Activator.getContext().ungetService(first.getReference()));
	}

	@Test
	public void refusesMissingNonStringAndEmptyTags() {
		final List<Level> levels = new ArrayList<Level>();
		onLog(record -> levels.add(record.getLevel()));
		final BehaviourInferenceAlgorithmRegistry registry = new BehaviourInferenceAlgorithmRegistry();
		Example.register(null, recording("missing"));
		Example.register(42, recording("number"));
		Example.register("", recording("empty"));
		assertTrue(registry.getRegisteredServices().isEmpty());
		assertTrue(registry.getRegisteredTags().isEmpty());
		// The handler also sees any message the constructor logs at other levels, so only the
		// SEVERE records are counted: one for each refused registration.
		assertEquals(3, Collections.frequency(levels, Level.SEVERE));
	}
}
