/*
 * Exception that carries an integer code alongside its message, which goes to Exception.
 */
package com.brivofen.data

class ApiException(val code: Int, message: String) : Exception(message)
