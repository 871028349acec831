/*
 * Error payload whose two fields are optional and default to null.
 */
package com.brivofen.data.model

data class ApiError(val error: String? = null, val message: String? = null)
