/*
 * Starts an embedded Felix with the Activator as its system bundle activator, so the tests and the
 * main demo can register algorithm services through the shared context and build the registry
 * against them. main registers one service before it builds the registry and one after, then runs
 * inferences for three application types. It then unregisters the later service to show the shared
 * tag falling back, and registers a service with empty tags, which the registry refuses.
 */
package eu.sollerix.cactoopt.behaviourinference.registry;

import eu.sollerix.cactoopt.behaviourinference.IBehaviourInferenceAlgorithm;
import eu.sollerix.infrastructuremodels.logicaldc.core.VirtualMachine;
import eu.sollerix.infrastructuremodels.physicaldc.architecturetype.ArchitectureTypeRepository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs the registry in an embedded Apache Felix framework with algorithm services registered before and after it.
 */
public class Example {

	/**
	 * Starts Apache Felix, which starts the bundle's {@link Activator} as a system bundle activator.
	 * 
	 * @return the started framework
	 * @throws BundleException
	 *             if the framework does not start
	 */
	static Felix start() throws BundleException {
		final Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// The cache is wiped the first time the framework initialises, so state from an earlier
		// run does not carry over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Handing over the Activator instance lets its start receive the system bundle context
		// when felix.start runs, with no bundle jar to install.
		config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, Collections.singletonList(new Activator()));
		final Felix felix = new Felix(config);
		felix.start();
		return felix;
	}

	/**
	 * Registers an algorithm service.
	 * 
	 * @param tags
	 *            value of the tags property, or null for none
	 * @param algorithm
	 *            the algorithm
	 * @return the service registration
	 */
	static ServiceRegistration<IBehaviourInferenceAlgorithm> register(Object tags, IBehaviourInferenceAlgorithm algorithm) {
		// Null tags mean no properties at all, so the service has no tags property. Any other
		// value, including a non-String such as 42, is passed through unchanged for the registry
		// to judge.
		return Activator.getContext().registerService(IBehaviourInferenceAlgorithm.class, algorithm,
			tags == null ? null : new Hashtable<String, Object>(Collections.singletonMap(BehaviourInferenceAlgorithmRegistry.PROPERTY_TAGS, tags)));
	}

	/**
	 * Creates a virtual machine of the given application type.
	 * 
	 * @param applicationType
	 *            value of the "applicationType" input parameter
	 * @return the virtual machine
	 */
	static VirtualMachine vm(String applicationType) {
		final VirtualMachine vm = new VirtualMachine();
		// The registry picks the algorithm by matching this value against the tags, as the
		// application-type test shows.
		vm.getInputParameters().put("applicationType", applicationType);
		return vm;
	}

	/**
	 * Creates an algorithm that prints which algorithm ran for which application type.
	 * 
	 * @param name
	 *            name of the algorithm
	 * @return the algorithm
	 */
	private static IBehaviourInferenceAlgorithm printing(String name) {
		return (vm, repo) -> System.out.println(name + " algorithm ran for application type " + vm.getInputParameters().get("applicationType"));
	}

	public static void main(String[] args) throws Exception {
		final Felix felix = start();
		final ArchitectureTypeRepository repo = new ArchitectureTypeRepository();
		// This service exists before the registry does, so the registry's initial scan finds it,
		// while the second service below is taken up only as a later registration.
		register("web, http", printing("First"));
		final BehaviourInferenceAlgorithmRegistry registry = new BehaviourInferenceAlgorithmRegistry();
		final ServiceRegistration<IBehaviourInferenceAlgorithm> second = register("batch;http", printing("Second"));
		System.out.println("Registered tags: " + registry.getRegisteredTags());
		System.out.println("Registered services: " + registry.getRegisteredServices());
		// "web" runs First and "batch" runs Second; for "http", the tests expect the later
		// service, Second, to win.
		for (final String applicationType : new String[] { "web", "batch", "http" }) {
			registry.inferBehaviour(vm(applicationType), repo);
		}
		second.unregister();
		System.out.println("After unregistering the second service:");
		// With Second gone, "http" runs First again.
		registry.inferBehaviour(vm("http"), repo);
		// An empty tag string is refused and logged as SEVERE, which leaves the registry
		// unchanged.
		register("", printing("Empty"));
		felix.stop();
		// A timeout of 0 waits until the framework has fully stopped.
		felix.waitForStop(0);
	}
}
