/*
 * Exception that carries only the message its caller passes in.
 */
package com.jalritor.fieldservice.network

class LocationCaptureException(message: String) : Exception(message)
