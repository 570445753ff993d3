/*
 * Stand-in for the infrastructure models' ArchitectureTypeRepository, which can't be had here: nothing calls its members.
 */
package eu.sollerix.infrastructuremodels.physicaldc.architecturetype;

/**
 * Repository of architecture types.
 */
public class ArchitectureTypeRepository {
}
