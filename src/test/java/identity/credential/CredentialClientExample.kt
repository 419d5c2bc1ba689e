/*
 * Drives the credential client through a Binder in the test process. run() turns host into a
 * CredentialService with CredentialServiceStub.asInterface and makes two calls, each carrying a
 * PrintingCallbacks binder, a request and ApiMetadata. host.onTransact reads those in that order
 * and builds a fixed successful response for codes 1 and 3. It sends Status and that response back
 * as a one-way transaction, under the same code, on the callbacks binder, which PrintingCallbacks
 * prints.
 */
package identity.credential

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ResultReceiver
import binder.ParcelHelper
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.identitycredentials.ClearCreationOptionsResponse
import com.google.android.gms.identitycredentials.ClearCredentialStateResponse
import com.google.android.gms.identitycredentials.ClearExportResponse
import com.google.android.gms.identitycredentials.ClearRegistryRequest
import com.google.android.gms.identitycredentials.ClearRegistryResponse
import com.google.android.gms.identitycredentials.CreateCredentialHandle
import com.google.android.gms.identitycredentials.CreateCredentialResponse
import com.google.android.gms.identitycredentials.CredentialTransferCapabilities
import com.google.android.gms.identitycredentials.ExportCredentialsToDeviceSetupResponse
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.identitycredentials.ImportCredentialsForDeviceSetupResponse
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle
import com.google.android.gms.identitycredentials.RegisterCreationOptionsResponse
import com.google.android.gms.identitycredentials.RegisterExportResponse
import com.google.android.gms.identitycredentials.RegistrationResponse
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse
import identity.credential.CredentialService.CredentialServiceStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The credential client used as a library: getCredential and clearRegistry against a Binder that
 * plays Google Play services' part. Run with `mvn -B test -Dtest=CredentialClientExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CredentialClientExample {
    /**
     * Prints every callback the same way through show. The two callbacks that host answers print
     * only the field it fills: the PendingIntent for getCredential and isDeleted for
     * clearRegistry. The rest print the whole response.
     */
    private class PrintingCallbacks : CredentialCallbacks.CredentialCallbacksStub() {
        private fun show(callback: String, status: Status, response: Any?) = println("callback $callback: $status, $response")

        override fun onPendingGetCredential(status: Status, response: PendingGetCredentialHandle?) = show("onPendingGetCredential", status, response?.pendingIntent)
        override fun onRegistration(status: Status, response: RegistrationResponse?) = show("onRegistration", status, response)
        override fun onClearRegistry(status: Status, response: ClearRegistryResponse?) = show("onClearRegistry", status, response?.isDeleted)
        override fun onPendingImportCredentials(status: Status, response: PendingImportCredentialsHandle?) = show("onPendingImportCredentials", status, response)
        override fun onRegisterExport(status: Status, response: RegisterExportResponse?) = show("onRegisterExport", status, response)
        override fun onCreateCredential(status: Status, response: CreateCredentialResponse?) = show("onCreateCredential", status, response)
        override fun onCreateCredentialHandle(status: Status, response: CreateCredentialHandle?) = show("onCreateCredentialHandle", status, response)
        override fun onRegisterCreationOptions(status: Status, response: RegisterCreationOptionsResponse?) = show("onRegisterCreationOptions", status, response)
        override fun onClearCredentialState(status: Status, response: ClearCredentialStateResponse?) = show("onClearCredentialState", status, response)
        override fun onSignalCredentialState(status: Status, response: SignalCredentialStateResponse?) = show("onSignalCredentialState", status, response)
        override fun onClearExport(status: Status, response: ClearExportResponse?) = show("onClearExport", status, response)
        override fun onImportCredentialsForDeviceSetup(status: Status, response: ImportCredentialsForDeviceSetupResponse?) = show("onImportCredentialsForDeviceSetup", status, response)
        override fun onExportCredentialsToDeviceSetup(status: Status, response: ExportCredentialsToDeviceSetupResponse?) = show("onExportCredentialsToDeviceSetup", status, response)
        override fun onCredentialTransferCapabilities(status: Status, response: CredentialTransferCapabilities?) = show("onCredentialTransferCapabilities", status, response)
        override fun onClearCreationOptions(status: Status, response: ClearCreationOptionsResponse?) = show("onClearCreationOptions", status, response)
    }

    /** Google Play services' part: reads each call and answers through the callbacks binder under the same code. */
    private val host = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Must come first, because the proxy writes the interface token before any argument;
            // the reads that follow take the arguments in call order: callbacks binder, request,
            // then metadata.
            data.enforceInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
            val callbacks = data.readStrongBinder()
            // Only codes 1 and 3, the calls run() makes, are answered; any other code returns
            // false at once, leaving the data unread and the callbacks never called.
            val (request, response) = when (code) {
                // FLAG_IMMUTABLE is set because recent Android targets reject a PendingIntent
                // without a mutability flag; the intent only has to exist, since nothing here
                // starts it.
                1 -> ParcelHelper.createParcelable(data, GetCredentialRequest.CREATOR) to PendingGetCredentialHandle(
                    PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent("credential.pick"), PendingIntent.FLAG_IMMUTABLE),
                )
                // Reports the registry as deleted whatever the request asked.
                3 -> ParcelHelper.createParcelable(data, ClearRegistryRequest.CREATOR) to ClearRegistryResponse(true)
                else -> return false
            }
            // Read after the request because metadata is the last argument of both calls.
            val metadata = ParcelHelper.createParcelable(data, ApiMetadata.CREATOR)
            println("host got code $code: $request, $metadata")
            val answer = Parcel.obtain()
            // The answer goes out as a new transaction rather than in the reply parcel, laid out
            // as token, status, then response.
            answer.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks")
            ParcelHelper.writeParcelable(answer, Status.RESULT_SUCCESS)
            ParcelHelper.writeParcelable(answer, response)
            try {
                // One-way with no reply parcel, since a callback returns nothing; reusing the
                // call's code selects the matching callback.
                callbacks.transact(code, answer, null, IBinder.FLAG_ONEWAY)
            } finally {
                // Recycled in finally so the pooled Parcel goes back even when transact throws.
                answer.recycle()
            }
            return true
        }
    }

    @Test
    fun run() {
        // service sends each call as a transaction to host, which stands in for the remote
        // service.
        val service = CredentialServiceStub.asInterface(host)
        val callbacks = PrintingCallbacks()
        val metadata = ApiMetadata.getEmptyInstance()
        // The request's contents do not matter to host, which answers code 1 with the same pending
        // intent every time.
        service.getCredential(callbacks, GetCredentialRequest(emptyList(), Bundle(), "example", ResultReceiver(null)), metadata)
        service.clearRegistry(callbacks, ClearRegistryRequest(true, null), metadata)
    }
}
