/*
 * Stores ManagerAttempt records as JSON in a SharedPreferences file whose name is derived from the
 * server, keyed by owner, kind and request id.
 */
package com.jalritor.fieldservice.network

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

object ManagerAttempts{
    fun storageName(server:String): String{
        return "manager_attempts_"+JobDrafts.key("manager",server)
    }
    fun prefs(context:Context,server:String=RetrofitClient.baseUrl):SharedPreferences{
        return context.getSharedPreferences(storageName(server),Context.MODE_PRIVATE)
    }
    fun legacy(context:Context):SharedPreferences{
        return context.getSharedPreferences("manager_attempts",Context.MODE_PRIVATE)
    }
    /**
     * Example: owner u1, kind approve, id r9 gives "u1:approve:r9", and saving the same triple
     * again overwrites it.
     */
    fun key(owner:String,attempt:ManagerAttempt): String{
        return "${owner}:${attempt.kind}:${attempt.requestId}"
    }
    @Throws(JobUpdateStorageException::class)
    fun save(context:Context,owner:String,attempt:ManagerAttempt,server:String=RetrofitClient.baseUrl){
        // commit writes synchronously and returns false if the write fails, which is raised as
        // JobUpdateStorageException.
        if(!prefs(context,server).edit().putString(key(owner,attempt),Gson().toJson(attempt)).commit()) throw JobUpdateStorageException()
    }
    /**
     * Builds the same owner:kind:id key as key() and returns commit's success flag instead of
     * throwing.
     */
    fun remove(context:Context,owner:String,kind:String,id:String,server:String=RetrofitClient.baseUrl)=prefs(context,server).edit().remove("$owner:$kind:$id").commit()
}
