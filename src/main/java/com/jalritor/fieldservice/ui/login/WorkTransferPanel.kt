/*
 * Lets the user move saved work between installs through a password-encrypted file, for export and
 * for import. The password field enables both buttons. Each button marks the panel busy and opens
 * a system file picker. Each picker callback hands its work to run, which runs it off the main
 * thread, shows the returned text or the error message, and then clears busy and the password.
 * Import has two steps: opening a file only decodes it into pending state, and the confirmation
 * dialog performs the actual import. Because error() throws IllegalStateException and run shows
 * those messages as they are, each error() text in the callbacks is what the user sees.
 */
package com.jalritor.fieldservice.ui.login

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.WorkTransferCodec
import com.jalritor.fieldservice.network.WorkTransferStore
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Here pending holds the decoded work as a map of maps and is set only after a successful decode,
 * so its presence alone opens the dialog. The state is created with remember, so it survives
 * recomposition. Clearing the password in run after decode is harmless, because the dialog needs
 * only the decoded data.
 */
@Composable fun WorkTransferPanel(){val context=LocalContext.current;val scope=rememberCoroutineScope();val password=remember{mutableStateOf("")};val busy=remember{mutableStateOf(false)};val message=remember{mutableStateOf<String?>(null)};val pending=remember{mutableStateOf<Map<String,Map<String,String>>?>(null)}
 // Writes the encrypted file, then reads it back to verify it was saved intact.
 val export=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")){uri->if(uri==null){busy.value=false;password.value=""}else run(scope,busy,message,password){val data=WorkTransferStore.snapshot(context);val bytes=WorkTransferCodec.encode(data,password.value.toCharArray());context.contentResolver.openOutputStream(uri,"wt")?.use{it.write(bytes)}?:error("Could not open the destination.");val saved=context.contentResolver.openInputStream(uri)?.use{it.readBytes()}?:error("Required value was null.");if(!saved.contentEquals(bytes))error("Saved file verification failed. Keep the original app and retry.");"Encrypted file saved and verified. Keep its password separately. Import and verify this work before removing the old app."}}
 // Reads at most 8 MiB, decrypts it and holds the result for confirmation.
 val open=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri==null){busy.value=false;password.value=""}else run(scope,busy,message,password){val bytes=context.contentResolver.openInputStream(uri)?.use{input->val out=ByteArrayOutputStream();val buffer=ByteArray(8*1024);while(true){val n=input.read(buffer);if(n<0)break;if(out.size()+n>8*1024*1024)throw IllegalArgumentException("File is too large.");out.write(buffer,0,n)};out.toByteArray()}?:error("Required value was null.");val data=WorkTransferCodec.decode(bytes,password.value.toCharArray());withContext(kotlinx.coroutines.Dispatchers.Main){pending.value=data};"File unlocked. Review the record count before importing."}}
 // Both buttons need a password of at least 12 characters and an idle panel. Busy is set before
 // the picker opens so that a second tap cannot open another picker. A cancelled picker returns a
 // null uri, and the callbacks reset busy and the password themselves in that case. Open accepts
 // any MIME type as a fallback, so that files the provider labels differently can still be chosen.
 Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text("Move saved work",style=MaterialTheme.typography.titleMedium);Text("Transfer drafts, unconfirmed updates and pending service checks with their photos. Sign in again on the same server with the same account afterward. Importing does not send jobs or updates. Keep the original app until the imported work is verified.");OutlinedTextField(password.value,{password.value=it},enabled=!busy.value,label={Text("File password")},singleLine=true,visualTransformation=PasswordVisualTransformation());OutlinedButton({busy.value=true;export.launch("MMES-saved-work.mmeswork")},enabled=!busy.value&&password.value.length>=12){Text("Save to file")};OutlinedButton({busy.value=true;open.launch(arrayOf("application/octet-stream","*/*"))},enabled=!busy.value&&password.value.length>=12){Text("Open file")};message.value?.let{Text(it)}}
 // The record count is the sum of the inner map sizes, so groups of 3 and 4 entries show 7
 // records. Pending is cleared on the main thread only after importWork succeeds. If the import
 // fails, the dialog stays open with the error shown. Dismissing the dialog by tapping outside it
 // is ignored while an import is running.
 pending.value?.let{data->AlertDialog({if(!busy.value)pending.value=null},confirmButton={TextButton({run(scope,busy,message,password){val imported=WorkTransferStore.importWork(context,data);withContext(kotlinx.coroutines.Dispatchers.Main){pending.value=null};"$imported records imported. Sign in on the original server and review drafts and unconfirmed updates. Keep the encrypted file until verification is complete."}},enabled=!busy.value){Text("Import")}},dismissButton={TextButton({pending.value=null},enabled=!busy.value){Text("Cancel")}},title={Text("Import saved work?")},text={Text("${data.values.sumOf{it.size}} records. Existing records will be preserved. Conflicting work will stop the import. Nothing will be submitted to the server.")})}}
// Runs the action on the IO dispatcher, shows its result or error, and always clears the busy flag and the password.
private fun run(scope:CoroutineScope,busy:MutableState<Boolean>,message:MutableState<String?>,password:MutableState<String>,action:suspend()->String){scope.launch{busy.value=true;message.value=null;try{message.value=withContext(Dispatchers.IO){action()}}catch(e:Exception){if(e is CancellationException)throw e;message.value=if(e is IllegalArgumentException||e is IllegalStateException)e.message else"Could not transfer saved work. Keep the original app and file, then retry."}finally{busy.value=false;password.value=""}}}
