/*
 * Stand-in for the infrastructure models' VirtualMachine, which can't be had here: only what the registry calls.
 */
package eu.sollerix.infrastructuremodels.logicaldc.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Virtual machine with its input parameters.
 */
public class VirtualMachine {

	/**
	 * Input parameters, filled by the caller.
	 */
	private final Map<String, Object> inputParameters = new HashMap<String, Object>();

	/**
	 * Returns the input parameters, e.g. "applicationType".
	 * 
	 * @return the modifiable map of input parameters
	 */
	public Map<String, Object> getInputParameters() {
		return inputParameters;
	}
}
