/*
 * Holds the framework context in a static field between start and stop, so package code without
 * its own context, such as the registry and the tests, reaches the service registry through
 * getContext.
 */
package eu.sollerix.cactoopt.behaviourinference.registry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator. Keeps the bundle context for the {@link BehaviourInferenceAlgorithmRegistry}.
 */
public class Activator implements BundleActivator {

	/**
	 * Context of the started bundle, null while it is stopped.
	 */
	private static BundleContext context;

	/**
	 * Returns the bundle context.
	 * 
	 * @return the context of the started bundle
	 */
	static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// The field is static, so every Activator instance shares one context.
		Activator.context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}
}
