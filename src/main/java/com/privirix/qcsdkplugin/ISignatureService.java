/*
 * A Binder interface with one call, getSignature. Stub is the service side: onTransact decodes an
 * incoming call and runs the implementation's getSignature. A client wraps the IBinder it receives
 * with asInterface, which gives either the local object or a Proxy. Proxy writes the interface
 * token and package name, sends the call, and reads back a byte array. Both sides must agree on
 * DESCRIPTOR, the transaction code, and the order of writes and reads.
 */
package com.privirix.qcsdkplugin;

/**
 * Binder interface of the plugin app's SignatureService (com.qc.play.plugin), in the form the aidl
 * tool generates for: interface ISignatureService { byte[] getSignature(String packageName); }
 */
public interface ISignatureService extends android.os.IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements ISignatureService {
        /**
         * Written by the proxy as the interface token and checked by enforceInterface, so both
         * apps must use this exact string.
         */
        private static final java.lang.String DESCRIPTOR = "com.privirix.qcsdkplugin.ISignatureService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISignatureService interface, generating a proxy if
         * needed.
         */
        public static ISignatureService asInterface(android.os.IBinder obj) {
            // A null binder, for example from a failed connection, gives null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls go straight to it
            // without marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISignatureService))) {
                return ((ISignatureService) iin);
            }
            return new ISignatureService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with this interface's name.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getSignature: {
                    // Rejects a call whose interface token differs from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    byte[] _result = this.getSignature(_arg0);
                    // The reply must start with the no-exception marker, because the proxy's
                    // readException reads it before the result.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISignatureService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public byte[] getSignature(java.lang.String packageName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getSignature, _data, _reply, 0);
                    // Rethrows, on the caller's side, an exception written by the remote service.
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    // Both parcels come from a pool and are recycled in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The first code available for user calls. Proxy and Stub both use this constant, so they
         * stay in step.
         */
        static final int TRANSACTION_getSignature = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Returns the DER bytes of the certificate that signs packageName, or null.
     */
    public byte[] getSignature(java.lang.String packageName) throws android.os.RemoteException;
}
