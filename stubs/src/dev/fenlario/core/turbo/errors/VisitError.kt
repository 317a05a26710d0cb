// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.turbo.errors

/** A visit that failed to load. */
open class VisitError(val description: String)

/** The page's main document answered with an HTTP error status. */
class HttpError(val statusCode: Int) : VisitError("HTTP error $statusCode")
