/*
 * Signals that sign-in data could not be stored, with a retry message.
 */
package com.jalritor.fieldservice.network

import java.io.IOException

class SessionPersistenceException :
    IOException("Could not save your sign-in on this phone. Please retry.")
