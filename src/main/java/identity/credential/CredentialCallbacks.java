/*
 * Defines the receiving side of a binder callback channel for identity-credential operations:
 * fifteen result methods, each taking a Status plus an operation-specific payload, and an abstract
 * stub that turns incoming transactions into calls on them. A transaction reaches the stub's
 * dispatchTransaction, and its integer code selects one case. That case reads a Status and then
 * the payload from the parcel, in that order, and invokes the matching on-method with both. The
 * stub holds no state of its own. Implementations subclass it, supply the fifteen methods, and
 * hand the instance to CredentialService's proxy so the remote side has a binder to report results
 * to.
 */
package identity.credential;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.identitycredentials.ClearCreationOptionsResponse;
import com.google.android.gms.identitycredentials.ClearCredentialStateResponse;
import com.google.android.gms.identitycredentials.ClearExportResponse;
import com.google.android.gms.identitycredentials.ClearRegistryResponse;
import com.google.android.gms.identitycredentials.CreateCredentialHandle;
import com.google.android.gms.identitycredentials.CreateCredentialResponse;
import com.google.android.gms.identitycredentials.CredentialTransferCapabilities;
import com.google.android.gms.identitycredentials.ExportCredentialsToDeviceSetupResponse;
import com.google.android.gms.identitycredentials.ImportCredentialsForDeviceSetupResponse;
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle;
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle;
import com.google.android.gms.identitycredentials.RegisterCreationOptionsResponse;
import com.google.android.gms.identitycredentials.RegisterExportResponse;
import com.google.android.gms.identitycredentials.RegistrationResponse;
import com.google.android.gms.identitycredentials.SignalCredentialStateResponse;

import binder.BaseStub;
import binder.ParcelHelper;

public interface CredentialCallbacks extends IInterface {
    void onClearCreationOptions(@NonNull Status status, @Nullable ClearCreationOptionsResponse clearCreationOptionsResponse) throws RemoteException;

    void onClearCredentialState(@NonNull Status status, @Nullable ClearCredentialStateResponse clearCredentialStateResponse) throws RemoteException;

    void onClearExport(@NonNull Status status, @Nullable ClearExportResponse clearExportResponse) throws RemoteException;

    void onClearRegistry(@NonNull Status status, @Nullable ClearRegistryResponse clearRegistryResponse) throws RemoteException;

    /**
     * Reached through transaction code 6, the same number CredentialService's proxy uses when
     * sending createCredential.
     */
    void onCreateCredential(@NonNull Status status, @Nullable CreateCredentialResponse createCredentialResponse) throws RemoteException;

    void onCreateCredentialHandle(@NonNull Status status, @Nullable CreateCredentialHandle createCredentialHandle) throws RemoteException;

    void onCredentialTransferCapabilities(@NonNull Status status, @Nullable CredentialTransferCapabilities credentialTransferCapabilities) throws RemoteException;

    void onExportCredentialsToDeviceSetup(@NonNull Status status, @Nullable ExportCredentialsToDeviceSetupResponse exportCredentialsToDeviceSetupResponse) throws RemoteException;

    void onImportCredentialsForDeviceSetup(@NonNull Status status, @Nullable ImportCredentialsForDeviceSetupResponse importCredentialsForDeviceSetupResponse) throws RemoteException;

    /**
     * Reached through code 1, which is also the code getCredential is sent under, so a get
     * request's answer arrives here typed as a PendingGetCredentialHandle.
     */
    void onPendingGetCredential(@NonNull Status status, @Nullable PendingGetCredentialHandle pendingGetCredentialHandle) throws RemoteException;

    /**
     * Reached through code 4, the code importCredentials is sent under; the payload is a pending
     * handle type rather than a response type.
     */
    void onPendingImportCredentials(@NonNull Status status, @Nullable PendingImportCredentialsHandle pendingImportCredentialsHandle) throws RemoteException;

    void onRegisterCreationOptions(@NonNull Status status, @Nullable RegisterCreationOptionsResponse registerCreationOptionsResponse) throws RemoteException;

    void onRegisterExport(@NonNull Status status, @Nullable RegisterExportResponse registerExportResponse) throws RemoteException;

    /**
     * Reached through code 2, the code the proxy's register method uses.
     */
    void onRegistration(@NonNull Status status, @Nullable RegistrationResponse registrationResponse) throws RemoteException;

    void onSignalCredentialState(@NonNull Status status, @Nullable SignalCredentialStateResponse signalCredentialStateResponse) throws RemoteException;

    // Unpacks incoming callback transactions and dispatches them by transaction code.
    public static abstract class CredentialCallbacksStub extends BaseStub implements CredentialCallbacks {
        /**
         * Hands BaseStub the descriptor this callback interface is known by; it differs from the
         * descriptor CredentialService's proxy sends under, which keeps the two interfaces apart
         * on the binder.
         */
        public CredentialCallbacksStub() {
            super("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
        }

        /**
         * Every case reads exactly two values with Status first, matching the order the sender
         * wrote them; reading the payload first would decode the bytes with the wrong CREATOR.
         * Worked example: code 9 reads a Status, then a ClearCredentialStateResponse, then calls
         * onClearCredentialState. The reply parcel and flags are never touched, because every
         * callback is void and nothing is written back.
         */
        @Override
        public boolean dispatchTransaction(int code, @NonNull Parcel parcel, @NonNull Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Each case builds its own local variable for the status, which is why they
                    // are numbered per case instead of sharing one name across the switch.
                    Status status = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    PendingGetCredentialHandle pendingGetCredentialHandle = ParcelHelper.createParcelable(parcel, PendingGetCredentialHandle.CREATOR);
                    // Called only after both reads, so whatever it checks covers the whole payload
                    // of this transaction; if it throws, the callback on the next line is never
                    // reached.
                    enforceNoDataAvail(parcel);
                    // The callback runs on whichever thread delivered the transaction, so an
                    // implementation that touches shared state must do its own synchronisation.
                    onPendingGetCredential(status, pendingGetCredentialHandle);
                    break;
                case 2:
                    Status status2 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    RegistrationResponse registrationResponse = ParcelHelper.createParcelable(parcel, RegistrationResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onRegistration(status2, registrationResponse);
                    break;
                case 3:
                    Status status3 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ClearRegistryResponse clearRegistryResponse = ParcelHelper.createParcelable(parcel, ClearRegistryResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 3 is the one clearRegistry is sent under in CredentialService's proxy.
                    onClearRegistry(status3, clearRegistryResponse);
                    break;
                case 4:
                    Status status4 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    PendingImportCredentialsHandle pendingImportCredentialsHandle = ParcelHelper.createParcelable(parcel, PendingImportCredentialsHandle.CREATOR);
                    enforceNoDataAvail(parcel);
                    onPendingImportCredentials(status4, pendingImportCredentialsHandle);
                    break;
                case 5:
                    Status status5 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    RegisterExportResponse registerExportResponse = ParcelHelper.createParcelable(parcel, RegisterExportResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 5 matches registerExport in the proxy.
                    onRegisterExport(status5, registerExportResponse);
                    break;
                case 6:
                    Status status6 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    CreateCredentialResponse createCredentialResponse = ParcelHelper.createParcelable(parcel, CreateCredentialResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onCreateCredential(status6, createCredentialResponse);
                    break;
                case 7:
                    Status status7 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    CreateCredentialHandle createCredentialHandle = ParcelHelper.createParcelable(parcel, CreateCredentialHandle.CREATOR);
                    enforceNoDataAvail(parcel);
                    onCreateCredentialHandle(status7, createCredentialHandle);
                    break;
                case 8:
                    Status status8 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    RegisterCreationOptionsResponse registerCreationOptionsResponse = ParcelHelper.createParcelable(parcel, RegisterCreationOptionsResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 8 matches registerCreationOptions in the proxy.
                    onRegisterCreationOptions(status8, registerCreationOptionsResponse);
                    break;
                case 9:
                    Status status9 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ClearCredentialStateResponse clearCredentialStateResponse = ParcelHelper.createParcelable(parcel, ClearCredentialStateResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 9 matches clearCredentialState in the proxy.
                    onClearCredentialState(status9, clearCredentialStateResponse);
                    break;
                case 10:
                    Status status10 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    SignalCredentialStateResponse signalCredentialStateResponse = ParcelHelper.createParcelable(parcel, SignalCredentialStateResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 10 matches signalCredentialState in the proxy.
                    onSignalCredentialState(status10, signalCredentialStateResponse);
                    break;
                case 11:
                    Status status11 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ClearExportResponse clearExportResponse = ParcelHelper.createParcelable(parcel, ClearExportResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onClearExport(status11, clearExportResponse);
                    break;
                case 12:
                    Status status12 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ImportCredentialsForDeviceSetupResponse importCredentialsForDeviceSetupResponse = ParcelHelper.createParcelable(parcel, ImportCredentialsForDeviceSetupResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onImportCredentialsForDeviceSetup(status12, importCredentialsForDeviceSetupResponse);
                    break;
                case 13:
                    Status status13 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ExportCredentialsToDeviceSetupResponse exportCredentialsToDeviceSetupResponse = ParcelHelper.createParcelable(parcel, ExportCredentialsToDeviceSetupResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onExportCredentialsToDeviceSetup(status13, exportCredentialsToDeviceSetupResponse);
                    break;
                case 14:
                    Status status14 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    CredentialTransferCapabilities credentialTransferCapabilities = ParcelHelper.createParcelable(parcel, CredentialTransferCapabilities.CREATOR);
                    enforceNoDataAvail(parcel);
                    onCredentialTransferCapabilities(status14, credentialTransferCapabilities);
                    break;
                case 15:
                    Status status15 = ParcelHelper.createParcelable(parcel, Status.CREATOR);
                    ClearCreationOptionsResponse clearCreationOptionsResponse = ParcelHelper.createParcelable(parcel, ClearCreationOptionsResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    // Code 15 matches clearCreationOptions in the proxy, the highest code either
                    // side uses.
                    onClearCreationOptions(status15, clearCreationOptionsResponse);
                    break;
                // Any code outside 1 through 15, such as 0 or 16, reads nothing from the parcel
                // and reports the transaction as not handled here.
                default:
                    return false;
            }
            // Reached only after a case has read its values and run its callback, signalling that
            // the transaction was consumed.
            return true;
        }
    }
}
