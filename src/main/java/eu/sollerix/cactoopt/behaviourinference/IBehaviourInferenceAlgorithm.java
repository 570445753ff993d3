package eu.sollerix.cactoopt.behaviourinference;

import eu.sollerix.infrastructuremodels.logicaldc.core.VirtualMachine;
import eu.sollerix.infrastructuremodels.physicaldc.architecturetype.ArchitectureTypeRepository;

/**
 * Service interface of behaviour inference algorithms. Implementations are registered as OSGi services by other bundles.
 */
public interface IBehaviourInferenceAlgorithm {

	/**
	 * Infers the behaviour of the given {@link VirtualMachine}.
	 * 
	 * @param vm
	 *            virtual machine whose behaviour is inferred
	 * @param architectureTypeRepo
	 *            repository of the architecture types
	 */
	void inferBehaviour(VirtualMachine vm, ArchitectureTypeRepository architectureTypeRepo);
}
