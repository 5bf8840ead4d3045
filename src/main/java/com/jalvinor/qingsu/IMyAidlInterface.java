/*
 * Defines a Binder IPC contract with one call carrying an int, long, boolean, float, double and
 * String. Stub is the receiving side: a service subclasses it, and onTransact reads the arguments
 * from the incoming Parcel and calls basicTypes. asInterface gives callers the local object when
 * it is in the same process, and otherwise a Proxy that writes the same arguments and sends them
 * with transact. The write order in Proxy and the read order in onTransact must match exactly, as
 * must the descriptor token. A process-wide fallback implementation can be registered once and is
 * used when a transaction is not handled.
 */
package com.jalvinor.qingsu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMyAidlInterface extends IInterface {

    /**
     * 传递：int double long float boolean String这6中基本数据类型
     * anInt，第一个参数，int类型
     * aLong，第二个参数，long类型
     * 以此类推...
     */
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString) throws android.os.RemoteException;

    /**
     * Default implementation for IMyAidlInterface.
     */
    class Default implements IMyAidlInterface {

        /**
         * Does nothing and returns at once, so an instance can serve as a fallback that silently
         * absorbs calls.
         */
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
                String aString) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // No Binder backs this object, so null is returned.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMyAidlInterface {

        /**
         * Interface token that Proxy writes and enforceInterface checks in onTransact; both sides
         * must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.jalvinor.qingsu.IMyAidlInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on the same Binder
            // returns it, which is how asInterface skips the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.jalvinor.qingsu.IMyAidlInterface interface,
         * generating a proxy if needed.
         */
        public static IMyAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a Stub in this process; a Binder from another process
            // yields null and falls through to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMyAidlInterface))) {
                return ((IMyAidlInterface) iin);
            }
            return new IMyAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub is itself the Binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Framework query for the interface name, answered with the descriptor without
                // checking any token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_basicTypes: {
                    // Throws SecurityException unless the caller wrote the same descriptor token
                    // first.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    //读取int类型
                    _arg0 = data.readInt();
                    long _arg1;
                    //读取long类型
                    _arg1 = data.readLong();
                    boolean _arg2;
                    //读取boolean类型
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    //读取float类型
                    _arg3 = data.readFloat();
                    double _arg4;
                    //读取double类型
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    //读取String类型
                    _arg5 = data.readString();
                    // The values were read in the exact order Proxy wrote them (int, long,
                    // boolean, float, double, String); reordering either side would shift every
                    // value.
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Marks the reply as free of exceptions; Proxy's readException consumes this
                    // marker.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Other codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        //Proxy实现IMyAidlInterface接口
        private static class Proxy implements IMyAidlInterface {

            /**
             * The remote Binder that every call is sent through.
             */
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

            /**
             * 传递：int double long float boolean String这6中基本数据类型
             * anInt，第一个参数，int类型
             * aLong，第二个参数，long类型
             * 以此类推...
             */
            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                    double aDouble, String aString) throws android.os.RemoteException {
                // Parcels come from a pool and are returned in the finally block even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    //写入接口描述
                    _data.writeInterfaceToken(DESCRIPTOR);
                    //写入int类型
                    _data.writeInt(anInt);
                    //写入long类型
                    _data.writeLong(aLong);
                    //写入boolean类型
                    _data.writeInt(((aBoolean) ? (1) : (0)));
                    //写入float类型
                    _data.writeFloat(aFloat);
                    //写入double类型
                    _data.writeDouble(aDouble);
                    //写入String类型
                    _data.writeString(aString);
                    // Flags 0 make this a two-way call: the thread blocks until the remote
                    // onTransact returns and _reply is filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code; then a
                    // registered default implementation takes the call instead, and readException
                    // is skipped.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
                        return;
                    }
                    // Rethrows on this side any exception the remote side reported instead of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by all proxies in the process and set only through setDefaultImpl.
             */
            public static IMyAidlInterface sDefaultImpl;
        }

        /**
         * First code open to user calls; the same constant is used by Proxy's transact and by
         * onTransact's switch.
         */
        static final int TRANSACTION_basicTypes = (FIRST_CALL_TRANSACTION + 0);

        /**
         * Succeeds once only: after a non-null impl is stored, a second call throws, while passing
         * null changes nothing and returns false.
         */
        public static boolean setDefaultImpl(IMyAidlInterface impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else {
                if (impl != null) {
                    Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
            }
            return false;
        }

        public static IMyAidlInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
