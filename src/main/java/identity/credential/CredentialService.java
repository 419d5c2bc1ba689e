/*
 * Defines the calling side of an identity-credential binder service: ten request methods, each
 * taking a callbacks object, a request parcelable and ApiMetadata, plus a proxy that serializes
 * those calls for a remote binder. A caller gets a CredentialService from
 * CredentialServiceStub.asInterface. That returns an in-process implementation directly, or wraps
 * a remote binder in CredentialServiceProxy. Each proxy method writes the callbacks binder, the
 * request and the metadata in that order, then sends them under a fixed transaction code. The
 * methods return nothing and no reply is read, so any outcome must reach the caller through the
 * CredentialCallbacks object it passed in.
 */
package identity.credential;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.identitycredentials.ClearCreationOptionsRequest;
import com.google.android.gms.identitycredentials.ClearCredentialStateRequest;
import com.google.android.gms.identitycredentials.ClearRegistryRequest;
import com.google.android.gms.identitycredentials.CreateCredentialRequest;
import com.google.android.gms.identitycredentials.GetCredentialRequest;
import com.google.android.gms.identitycredentials.ImportCredentialsRequest;
import com.google.android.gms.identitycredentials.RegisterCreationOptionsRequest;
import com.google.android.gms.identitycredentials.RegisterExportRequest;
import com.google.android.gms.identitycredentials.RegistrationRequest;
import com.google.android.gms.identitycredentials.SignalCredentialStateRequest;

import binder.BaseProxy;
import binder.BaseStub;
import binder.ParcelHelper;

public interface CredentialService extends IInterface {
    /**
     * All ten methods share one three-argument shape, so the caller's callbacks object is the only
     * route by which a result can come back.
     */
    void clearCredentialState(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearCredentialStateRequest clearCredentialStateRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void clearCreationOptions(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearCreationOptionsRequest clearCreationOptionsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void clearRegistry(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearRegistryRequest clearRegistryRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void createCredential(@NonNull CredentialCallbacks credentialCallbacks, @NonNull CreateCredentialRequest createCredentialRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void getCredential(@NonNull CredentialCallbacks credentialCallbacks, @NonNull GetCredentialRequest getCredentialRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void importCredentials(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ImportCredentialsRequest importCredentialsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void register(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegistrationRequest registrationRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void registerCreationOptions(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegisterCreationOptionsRequest registerCreationOptionsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void registerExport(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegisterExportRequest registerExportRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    void signalCredentialState(@NonNull CredentialCallbacks credentialCallbacks, @NonNull SignalCredentialStateRequest signalCredentialStateRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException;

    public static abstract class CredentialServiceStub extends BaseStub implements CredentialService {
        // Returns the local implementation if the binder lives in this process, otherwise a proxy.
        @NonNull
        public static CredentialService asInterface(@NonNull IBinder iBinder) {
            // A null binder short-circuits to null before any lookup is attempted.
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface finds an object only when one was attached to this binder under
            // exactly this descriptor, which in practice means the service lives in the same
            // process.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            // A local object is returned as is only if it really implements CredentialService, so
            // same-process calls skip parceling entirely.
            if (queryLocalInterface instanceof CredentialService) {
                return (CredentialService) queryLocalInterface;
            }
            // Otherwise every call is marshalled through a fresh proxy wrapping the binder; no
            // proxy is cached between calls to asInterface.
            return new CredentialServiceProxy(iBinder);
        }

        @Override
        public boolean dispatchTransaction(int code, @NonNull Parcel parcel, @NonNull Parcel reply, int flags) throws RemoteException {
            throw null;
        }

        // Writes each call into a parcel and sends it under its transaction code.
        public static class CredentialServiceProxy extends BaseProxy implements CredentialService {
            public CredentialServiceProxy(IBinder iBinder) {
                // Binds the proxy to the service descriptor, distinct from the one
                // CredentialCallbacksStub registers.
                super(iBinder, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            }

            @Override
            public void clearCredentialState(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearCredentialStateRequest clearCredentialStateRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                // The three writes must stay in this order because the receiving side reads a
                // parcel back sequentially; the callbacks object is written as an interface so the
                // service receives a binder it can call, not a copy of the object.
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, clearCredentialStateRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Sent under code 9, the same number CredentialCallbacksStub dispatches to
                // onClearCredentialState; nothing is read back after sending.
                sendTransaction(9, data);
            }

            @Override
            public void clearCreationOptions(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearCreationOptionsRequest clearCreationOptionsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, clearCreationOptionsRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 15 lines up with the callbacks stub's case that delivers a
                // ClearCreationOptionsResponse.
                sendTransaction(15, data);
            }

            @Override
            public void clearRegistry(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ClearRegistryRequest clearRegistryRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, clearRegistryRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 3 lines up with the callbacks case that delivers a ClearRegistryResponse.
                sendTransaction(3, data);
            }

            @Override
            public void createCredential(@NonNull CredentialCallbacks credentialCallbacks, @NonNull CreateCredentialRequest createCredentialRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, createCredentialRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 6 lines up with the callbacks case that calls onCreateCredential.
                sendTransaction(6, data);
            }

            @Override
            public void getCredential(@NonNull CredentialCallbacks credentialCallbacks, @NonNull GetCredentialRequest getCredentialRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, getCredentialRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 1 lines up with the callbacks case that delivers a
                // PendingGetCredentialHandle, so a get request's answer comes back as a handle.
                sendTransaction(1, data);
            }

            @Override
            public void importCredentials(@NonNull CredentialCallbacks credentialCallbacks, @NonNull ImportCredentialsRequest importCredentialsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, importCredentialsRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 4 lines up with the callbacks case that delivers a
                // PendingImportCredentialsHandle.
                sendTransaction(4, data);
            }

            @Override
            public void register(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegistrationRequest registrationRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, registrationRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 2 lines up with the callbacks case that delivers a RegistrationResponse.
                sendTransaction(2, data);
            }

            @Override
            public void registerCreationOptions(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegisterCreationOptionsRequest registerCreationOptionsRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, registerCreationOptionsRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 8 lines up with the callbacks case that calls onRegisterCreationOptions.
                sendTransaction(8, data);
            }

            @Override
            public void registerExport(@NonNull CredentialCallbacks credentialCallbacks, @NonNull RegisterExportRequest registerExportRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, registerExportRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 5 lines up with the callbacks case that delivers a RegisterExportResponse.
                sendTransaction(5, data);
            }

            @Override
            public void signalCredentialState(@NonNull CredentialCallbacks credentialCallbacks, @NonNull SignalCredentialStateRequest signalCredentialStateRequest, @NonNull ApiMetadata apiMetadata) throws RemoteException {
                Parcel data = obtainParcel();
                ParcelHelper.writeStrongInterface(data, credentialCallbacks);
                ParcelHelper.writeParcelable(data, signalCredentialStateRequest);
                ParcelHelper.writeParcelable(data, apiMetadata);
                // Code 10 lines up with the callbacks case that calls onSignalCredentialState;
                // like the other nine sends, it gives the caller no return value.
                sendTransaction(10, data);
            }
        }

        protected CredentialServiceStub() {
            super(null);
        }
    }
}
