/*
 * Declares a binder interface whose stub attaches itself under a fixed descriptor, so
 * queryLocalInterface in the same process returns the stub. onTransact answers
 * INTERFACE_TRANSACTION by writing that descriptor and passes every other code to Binder.
 */
package com.priravel.browser.data;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceBinder extends IInterface{
	public static abstract class BinderStub extends Binder implements ServiceBinder{
		private static final String descriptor = "com.priravel.browser.data.IOperationService";
		public BinderStub(){
			this.attachInterface(this, descriptor);
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)throws RemoteException{
			switch (code) {
			case INTERFACE_TRANSACTION:{
				reply.writeString(descriptor);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
		@Override
		public IBinder asBinder(){
			return this;
		}
	}
}
