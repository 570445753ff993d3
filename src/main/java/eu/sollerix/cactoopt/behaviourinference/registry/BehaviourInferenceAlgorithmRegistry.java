package eu.sollerix.cactoopt.behaviourinference.registry;

import eu.sollerix.cactoopt.behaviourinference.IBehaviourInferenceAlgorithm;
import eu.sollerix.infrastructuremodels.logicaldc.core.VirtualMachine;
import eu.sollerix.infrastructuremodels.physicaldc.architecturetype.ArchitectureTypeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Registry for the {@link IBehaviourInferenceAlgorithm}. It subscribes to the service registry and manages behaviour inference algorithm services
 * for all {@link VirtualMachine}s.
 * 
 * Note: Uses the bundle activator Activator.java.
 */
public class BehaviourInferenceAlgorithmRegistry implements ServiceListener, IBehaviourInferenceAlgorithm {

	/**
	 * Logger to use.
	 */
	private static final Logger logger = Logger.getLogger(BehaviourInferenceAlgorithmRegistry.class.getCanonicalName());
	
	/**
	 * Name of the property for tags.
	 */
	public static final String PROPERTY_TAGS = "tags";
	/**
	 * Delimiter to separate tags in the service property string.
	 */
	public static final String PROPERTY_TAGS_DELIMITERS = " ,;";
	
	/**
	 * Service filter.
	 */
	private static final String SERVICE_FILTER = "(objectClass=" + IBehaviourInferenceAlgorithm.class.getName() + ")";
	/**
	 * List of registered services.
	 */
	private final Collection<ServiceReference<IBehaviourInferenceAlgorithm>> registeredServices;
	/**
	 * Map containing the registered algorithms as values and the tags as keys.
	 */
	private final HashMap<String, IBehaviourInferenceAlgorithm> registeredAlgorithms = new HashMap<String, IBehaviourInferenceAlgorithm>();

	/**
	 * Registers the algorithm registry and looks for all available algorithms.
	 */
	@SuppressWarnings("unchecked")
	public BehaviourInferenceAlgorithmRegistry() {
		this.registeredServices = new ArrayList<ServiceReference<IBehaviourInferenceAlgorithm>>();
		try {
			// The listener is added before the initial scan and uses the same filter, so no
			// registration is missed in between; one seen twice is remembered once.
			Activator.getContext().addServiceListener(this, SERVICE_FILTER);
			// Returns null rather than an empty array when no matching service exists yet.
			final ServiceReference<IBehaviourInferenceAlgorithm>[] availableAlgorithms = 
				(ServiceReference<IBehaviourInferenceAlgorithm>[]) Activator.getContext().getServiceReferences(IBehaviourInferenceAlgorithm.class.getName(), SERVICE_FILTER);
			if (availableAlgorithms != null) {
				for (ServiceReference<IBehaviourInferenceAlgorithm> service : availableAlgorithms) {
					registerService(service);
				}
			} else {
				logger.log(Level.INFO, "No behaviour inference algorithms available yet during initialisation.");
			}
		} catch (InvalidSyntaxException e) {
			// Can only occur if the constant SERVICE_FILTER is malformed.
			logger.log(Level.SEVERE, "Invalid specification of service filter in source code.", e);
		}
	}

	/**
	 * Logs severe logging for empty tags
	 * @param service
	 *            service whose tags property is empty
	 */
	private void logSevereEmptyTag(ServiceReference<IBehaviourInferenceAlgorithm> service) {
		logger.severe(new StringBuilder()
			.append("Behaviour inference algorithms must have a non-empty tags property String. Fix the service definition. ")
			.append("Service was registered by the bundle with the symbolic name: ")
			.append(service.getBundle().getSymbolicName())
			.append(".")
			.toString());
	}

	/**
	 * This method processes a newly registered behaviour inference service so that the registry manage it.
	 * 
	 * @param service
	 *            newly registered behaviour inference service
	 */
	private synchronized void registerService(ServiceReference<IBehaviourInferenceAlgorithm> service) {
		final Object tagsProperty = service.getProperty(PROPERTY_TAGS);
		// Also rejects a missing (null) property; such a service is never added to
		// registeredServices.
		if (! (tagsProperty instanceof String)) {
			logger.severe(new StringBuilder()
				.append("Behaviour inference algorithms must have a tags property of type String. Fix the service definition. ")
				.append("Service was registered by the bundle with the symbolic name: ")
				.append(service.getBundle().getSymbolicName()).append('.').toString());
			return;
		}
		if (((String) tagsProperty).isEmpty()) {
			logSevereEmptyTag(service);
			return;
		}
		final Collection<String> tags = new ArrayList<String>();
		// Tags are split on spaces, commas and semicolons, so "a, b;c" yields a, b and c and is
		// logged as "a;b;c;". A value made only of delimiters yields no tags, but the service is
		// still fetched and remembered.
		final StringTokenizer tokenizer = new StringTokenizer((String) tagsProperty, PROPERTY_TAGS_DELIMITERS);
		String registeredTags = "";
		while (tokenizer.hasMoreElements()) {
			final String tag = tokenizer.nextToken();
			if (! tag.isEmpty()) {
				tags.add(tag);
				registeredTags += tag + ";";
			} else {
				logSevereEmptyTag(service);
			}
		}
		final IBehaviourInferenceAlgorithm algorithm = Activator.getContext().getService(service);
		registerAlgorithm(tags, algorithm);
		// Remember the service so it can be registered again after another one is unregistered.
		if (!registeredServices.contains(service)) {
			registeredServices.add(service);
		} else {
			// Registered again: release the use just taken, so the service stays gotten once.
			Activator.getContext().ungetService(service);
		}
		
		logger.info(new StringBuilder()
			.append("Behaviour inference service successfully registered for tags '")
			.append(registeredTags)
			.append("'(separated by ;). Symbolic name of registering bundle is ")
			.append(service.getBundle().getSymbolicName())
			.toString());
	}


	/**
	 * This method processes an unregistered behaviour inference service so that the registry no longer manages this service.
	 * 
	 * @param service
	 *            newly unregistered behaviour inference service
	 */
	private synchronized void unregisterService(ServiceReference<IBehaviourInferenceAlgorithm> service) {
		// Clears every mapping and replays the remaining services in list order, so a tag the
		// removed service had overwritten falls back to the last remaining service that declares
		// it.
		if (registeredServices.remove(service)) {
			Activator.getContext().ungetService(service);
		}
		registeredAlgorithms.clear();
		logger.info(new StringBuilder()
			.append("Behaviour inference service successfully unregistered. Other services are registered again in case ")
			.append("a prior existing tag was overwritten by the algorithm. Symbolic name of bundle is ")
			.append(service.getBundle().getSymbolicName())
			.toString());
		
		for (final ServiceReference<IBehaviourInferenceAlgorithm> regSvs : registeredServices) {
			registerService(regSvs);
		}
	}

	private void registerAlgorithm(final Collection<String> tags, IBehaviourInferenceAlgorithm algorithm) {
		for (final String tag : tags) {
			// A tag that is already mapped is overwritten, so the most recently registered service
			// wins for shared tags.
			registeredAlgorithms.put(tag, algorithm);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void serviceChanged(ServiceEvent event) {
		ServiceReference<IBehaviourInferenceAlgorithm> serviceReference = (ServiceReference<IBehaviourInferenceAlgorithm>) event.getServiceReference();
		// Only REGISTERED and UNREGISTERING are handled; MODIFIED events are ignored, so changed
		// tags are not read again.
		if ((serviceReference != null) && (event.getType() == ServiceEvent.REGISTERED)) {
			registerService(serviceReference);
		} else if (event.getType() == ServiceEvent.UNREGISTERING) {
			unregisterService(serviceReference);
		}
	}

	/**
	 * Delegates the inference to the selected inference algorithm.
	 */
	@Override
	public void inferBehaviour(VirtualMachine vm, ArchitectureTypeRepository architectureTypeRepo) {
		assert vm != null;
		// The "applicationType" input parameter selects the algorithm by tag. If no algorithm is
		// registered for it, get returns null and the call throws a NullPointerException.
		final String tag = (String) vm.getInputParameters().get("applicationType");
		final IBehaviourInferenceAlgorithm algorithm;
		// Waits while a service event rebuilds the map.
		synchronized (this) {
			algorithm = registeredAlgorithms.get(tag);
		}
		algorithm.inferBehaviour(vm, architectureTypeRepo);
	}
	
	/**
	 * Returns the algorithms registered for the different tags, one value per tag.
	 * 
	 * @return the registered algorithms
	 */
	public Collection<IBehaviourInferenceAlgorithm> getRegisteredAlgorithms() {
		// Live view of the map. An algorithm appears once for each tag it is mapped to.
		return registeredAlgorithms.values();
	}

	/**
	 * Returns the list of tags for which algorithms are registered.
	 * @return the registered tags
	 */
	public Collection<String> getRegisteredTags() {
		// Live view backed by the map, so it changes as services come and go.
		return registeredAlgorithms.keySet();
	}

	/**
	 * Returns the registered services (only for detailled inspection of the registered services, must not be used for using the service implementations).
	 * @return an unmodifiable view of the registered services
	 */
	public Collection<ServiceReference<IBehaviourInferenceAlgorithm>> getRegisteredServices() {
		return Collections.unmodifiableCollection(registeredServices);
	}
	
}
