/*
 * Error type with one fixed message for a job update that was not stored locally.
 */
package com.jalritor.fieldservice.network

class JobUpdateStorageException :
    Exception("Could not preserve this update on the phone. Free storage and retry; nothing was sent.")
