/*
 * Tests the credential binder classes built on BaseProxy and BaseStub. asInterface returns a
 * same-process service as it is and wraps any other binder in a proxy. Every service call sends
 * the callbacks binder, the request and the ApiMetadata under its own transaction code. The
 * callbacks stub routes codes 1 to 15 to their callbacks and rejects an unknown code, leftover
 * data and a wrong interface token. The two descriptors are the tokens each side writes and
 * checks.
 */
package identity.credential

import android.net.Uri
import android.os.BadParcelableException
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import binder.ParcelHelper
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.ClearCreationOptionsRequest
import com.google.android.gms.identitycredentials.ClearCreationOptionsResponse
import com.google.android.gms.identitycredentials.ClearCredentialStateRequest
import com.google.android.gms.identitycredentials.ClearCredentialStateResponse
import com.google.android.gms.identitycredentials.ClearExportResponse
import com.google.android.gms.identitycredentials.ClearRegistryRequest
import com.google.android.gms.identitycredentials.ClearRegistryResponse
import com.google.android.gms.identitycredentials.CreateCredentialHandle
import com.google.android.gms.identitycredentials.CreateCredentialRequest
import com.google.android.gms.identitycredentials.CreateCredentialResponse
import com.google.android.gms.identitycredentials.CredentialTransferCapabilities
import com.google.android.gms.identitycredentials.ExportCredentialsToDeviceSetupResponse
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.identitycredentials.ImportCredentialsForDeviceSetupResponse
import com.google.android.gms.identitycredentials.ImportCredentialsRequest
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle
import com.google.android.gms.identitycredentials.RegisterCreationOptionsRequest
import com.google.android.gms.identitycredentials.RegisterCreationOptionsResponse
import com.google.android.gms.identitycredentials.RegisterExportRequest
import com.google.android.gms.identitycredentials.RegisterExportResponse
import com.google.android.gms.identitycredentials.RegistrationRequest
import com.google.android.gms.identitycredentials.RegistrationResponse
import com.google.android.gms.identitycredentials.SignalCredentialStateRequest
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse
import identity.credential.CredentialService.CredentialServiceStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/**
 * The service's interface token: the fake remote enforces it, and the local-binder test attaches
 * under it.
 */
private const val SERVICE = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService"
/**
 * The token the callbacks stub checks; send writes it unless a test passes another.
 */
private const val CALLBACKS = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks"

@RunWith(RobolectricTestRunner::class)
class CredentialBinderTest {
    /** Records, for each callback, the code that the interface pairs it with, the status code and the response. */
    private class RecordingCallbacks : CredentialCallbacks.CredentialCallbacksStub() {
        val calls = mutableListOf<Triple<Int, Int, Any?>>()

        private fun hit(code: Int, status: Status, response: Any?) {
            calls += Triple(code, status.statusCode, response)
        }

        /**
         * Each number is the transaction code the stub test sends for this callback, so a callback
         * wired to the wrong code shows as a mismatch with the status code.
         */
        override fun onPendingGetCredential(status: Status, response: PendingGetCredentialHandle?) = hit(1, status, response)
        override fun onRegistration(status: Status, response: RegistrationResponse?) = hit(2, status, response)
        override fun onClearRegistry(status: Status, response: ClearRegistryResponse?) = hit(3, status, response)
        override fun onPendingImportCredentials(status: Status, response: PendingImportCredentialsHandle?) = hit(4, status, response)
        override fun onRegisterExport(status: Status, response: RegisterExportResponse?) = hit(5, status, response)
        override fun onCreateCredential(status: Status, response: CreateCredentialResponse?) = hit(6, status, response)
        override fun onCreateCredentialHandle(status: Status, response: CreateCredentialHandle?) = hit(7, status, response)
        override fun onRegisterCreationOptions(status: Status, response: RegisterCreationOptionsResponse?) = hit(8, status, response)
        override fun onClearCredentialState(status: Status, response: ClearCredentialStateResponse?) = hit(9, status, response)
        override fun onSignalCredentialState(status: Status, response: SignalCredentialStateResponse?) = hit(10, status, response)
        override fun onClearExport(status: Status, response: ClearExportResponse?) = hit(11, status, response)
        override fun onImportCredentialsForDeviceSetup(status: Status, response: ImportCredentialsForDeviceSetupResponse?) = hit(12, status, response)
        override fun onExportCredentialsToDeviceSetup(status: Status, response: ExportCredentialsToDeviceSetupResponse?) = hit(13, status, response)
        override fun onCredentialTransferCapabilities(status: Status, response: CredentialTransferCapabilities?) = hit(14, status, response)
        override fun onClearCreationOptions(status: Status, response: ClearCreationOptionsResponse?) = hit(15, status, response)
    }

    @Test
    fun asInterfaceKeepsLocalServiceAndWrapsOtherBinders() {
        // A do-nothing dynamic proxy stands in for a local implementation, and attaching it under
        // SERVICE lets queryLocalInterface find it.
        val local = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CredentialService::class.java)) { _, _, _ -> null } as CredentialService
        val localBinder = Binder().apply { attachInterface(local, SERVICE) }
        // asInterface must return the attached object itself, with no proxy in between.
        assertSame(local, CredentialServiceStub.asInterface(localBinder))

        // A bare Binder has nothing attached under SERVICE, so asInterface wraps it, and the
        // proxy's asBinder hands back that same binder.
        val remote = Binder()
        val wrapped = CredentialServiceStub.asInterface(remote)
        assertTrue(wrapped is CredentialServiceStub.CredentialServiceProxy)
        assertSame(remote, wrapped.asBinder())
    }

    @Test
    fun eachCallReachesTheBinderUnderItsCode() {
        val callbacks = RecordingCallbacks()
        val metadata = ApiMetadata.getEmptyInstance()
        // check sets creator before each call so that the fake remote knows which request type to
        // read.
        var creator: Parcelable.Creator<*>? = null
        var received: List<Any?> = emptyList()
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Reads the arguments in the order the proxy writes them: callbacks binder,
                // flagged request, flagged metadata. A dataAvail of 0 proves nothing else was
                // written.
                data.enforceInterface(SERVICE)
                received = listOf(
                    code,
                    data.readStrongBinder(),
                    ParcelHelper.createParcelable(data, creator!!),
                    ParcelHelper.createParcelable(data, ApiMetadata.CREATOR),
                    data.dataAvail(),
                )
                // Returning true marks the code as handled; the proxy reads no reply.
                return true
            }
        }
        val service = CredentialServiceStub.asInterface(remote)

        fun <T : Parcelable> check(code: Int, request: T, requestCreator: Parcelable.Creator<T>, call: (T) -> Unit) {
            // The calls run one at a time, because check and the fake remote share received and
            // creator.
            creator = requestCreator
            call(request)
            val (sentCode, binder, readRequest, readMetadata, unread) = received
            assertEquals(code, sentCode)
            // In the same process, readStrongBinder yields the same Binder object, so the stub
            // itself is compared.
            assertSame(callbacks, binder as IBinder)
            // Only the request's class is compared, not its field values.
            assertSame(request.javaClass, readRequest?.javaClass)
            assertEquals(metadata, readMetadata)
            assertEquals(0, unread)
        }

        val bytes = byteArrayOf(1, 2)
        check(1, GetCredentialRequest(emptyList(), Bundle(), "origin", ResultReceiver(null)), GetCredentialRequest.CREATOR) { service.getCredential(callbacks, it, metadata) }
        check(2, RegistrationRequest(bytes, bytes, "type", "matcher", listOf("protocol")), RegistrationRequest.CREATOR) { service.register(callbacks, it, metadata) }
        check(3, ClearRegistryRequest(true, null), ClearRegistryRequest.CREATOR) { service.clearRegistry(callbacks, it, metadata) }
        check(4, ImportCredentialsRequest("type", Uri.parse("content://import")), ImportCredentialsRequest.CREATOR) { service.importCredentials(callbacks, it, metadata) }
        check(5, RegisterExportRequest(bytes, bytes, "type"), RegisterExportRequest.CREATOR) { service.registerExport(callbacks, it, metadata) }
        check(6, CreateCredentialRequest("type", Bundle(), Bundle(), "origin", null, null), CreateCredentialRequest.CREATOR) { service.createCredential(callbacks, it, metadata) }
        check(8, RegisterCreationOptionsRequest(bytes, bytes, "a", "b", "c"), RegisterCreationOptionsRequest.CREATOR) { service.registerCreationOptions(callbacks, it, metadata) }
        check(9, ClearCredentialStateRequest(), ClearCredentialStateRequest.CREATOR) { service.clearCredentialState(callbacks, it, metadata) }
        check(10, SignalCredentialStateRequest("type", "origin", Bundle()), SignalCredentialStateRequest.CREATOR) { service.signalCredentialState(callbacks, it, metadata) }
        check(15, ClearCreationOptionsRequest(true, null), ClearCreationOptionsRequest.CREATOR) { service.clearCreationOptions(callbacks, it, metadata) }
    }

    @Test
    fun callbacksStubDispatchesEachCodeToItsCallback() {
        // Drives the stub through transact as a caller would: each parcel holds a token, then a
        // status and a response, each behind a presence flag.
        val callbacks = RecordingCallbacks()
        // As across processes, an exception thrown by the stub comes back through the reply.
        fun send(code: Int, token: String = CALLBACKS, write: Parcel.() -> Unit): Boolean {
            val data = Parcel.obtain().apply { writeInterfaceToken(token); write() }
            val reply = Parcel.obtain()
            try {
                // transact returns the stub's dispatch result, which is false for a code it does
                // not handle.
                return callbacks.transact(code, data, reply, 0).also { reply.readException() }
            } finally {
                // Both parcels are recycled in finally, even when readException throws.
                data.recycle()
                reply.recycle()
            }
        }

        // Each code sends Status(code), so the recorded entry must carry the same number twice.
        // Code 3 also sends a response, to show that a non-null one is decoded:
        // ClearRegistryResponse(true) reads back with isDeleted true.
        for (code in 1..15) {
            val response = if (code == 3) ClearRegistryResponse(true) else null
            assertTrue(send(code) { ParcelHelper.writeParcelable(this, Status(code)); ParcelHelper.writeParcelable(this, response) })
            // removeAt(0) takes the one call this transaction made, leaving the list empty for the
            // next code.
            val (callbackCode, statusCode, received) = callbacks.calls.removeAt(0)
            assertEquals(code, callbackCode)
            assertEquals(code, statusCode)
            if (code == 3) assertTrue((received as ClearRegistryResponse).isDeleted) else assertNull(received)
        }

        // Code 16 lies past the callbacks' range, so dispatch returns false and no callback runs.
        assertFalse(send(16) { ParcelHelper.writeParcelable(this, Status(16)) })
        assertThrows(BadParcelableException::class.java) {
            // The extra int after both arguments leaves unread data, which must end in
            // BadParcelableException.
            send(3) { ParcelHelper.writeParcelable(this, Status(3)); ParcelHelper.writeParcelable(this, null); writeInt(7) }
        }
        assertThrows(SecurityException::class.java) {
            // The service token in place of the callbacks token makes enforceInterface throw
            // SecurityException before anything is read.
            send(3, token = SERVICE) { ParcelHelper.writeParcelable(this, Status(3)); ParcelHelper.writeParcelable(this, null) }
        }
        // None of the rejected transactions reached a callback.
        assertTrue(callbacks.calls.isEmpty())
    }
}
