// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.turbo.visit

enum class VisitAction { ADVANCE, REPLACE }

data class VisitOptions(val action: VisitAction = VisitAction.ADVANCE)

/** A location to visit, with its path-configuration properties. */
data class VisitProposal(
    val location: String,
    val options: VisitOptions,
    val properties: Map<String, Any?>,
)
