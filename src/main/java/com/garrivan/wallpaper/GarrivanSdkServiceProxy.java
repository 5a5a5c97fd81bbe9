/*
 * Client-side proxy that turns each call on the service interface into a synchronous binder
 * transaction on the wrapped IBinder. Every remote method takes two pooled parcels, writes the
 * interface token and then its arguments in a fixed order, and calls transact with a numeric code.
 * The codes and argument orders must match the cases in the stub's onTransact, or the remote side
 * will read the wrong values. After the call, readException rethrows any error that the remote
 * side reported, the result is read, and both parcels are recycled in a finally block.
 */
package com.garrivan.wallpaper;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class GarrivanSdkServiceProxy implements IGarrivanSDKService {
  /**
   * The remote binder that all transactions are sent to, and the object that asBinder returns.
   */
  private IBinder binder;

  GarrivanSdkServiceProxy(IBinder obj) {
    binder = obj;
  }

  @Override
  public IBinder asBinder() {
    return binder;
  }

  @Override
  public int getBubbleCount(String group) throws RemoteException {
    int result = 0;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The token must come first and match the string that the stub checks with enforceInterface,
      // or the remote side rejects the request.
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      // Code 2 selects getBubbleCount in the stub's switch, and flag 0 makes the call block until
      // the reply arrives.
      binder.transact(2, data, reply, 0);
      // This must run before the result is read, because the reply starts with the exception
      // marker that the stub writes ahead of any value.
      reply.readException();
      result = reply.readInt();
    } finally {
      // Both parcels go back to the pool on every path, including when transact or readException
      // throws.
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public int getBubbleCountFor(String group, String groupId) throws RemoteException {
    int result = 0;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(groupId);
      // Code 4 takes group and then groupId, the same order in which the stub's case 4 reads them.
      binder.transact(4, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public String findOldestBubbleId(String group, String groupId, long createdBefore)
      throws RemoteException {
    String result = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(groupId);
      data.writeLong(createdBefore);
      // Code 9 carries group, groupId and the cutoff time, and the reply carries one string that
      // may be null.
      binder.transact(9, data, reply, 0);
      reply.readException();
      result = reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public List getBubbleIds(String group, String groupId,
                           boolean includeAll) throws RemoteException {
    List result = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(groupId);
      // Booleans are sent as ints, 1 for true and 0 for false, and the stub treats any non-zero
      // value as true.
      data.writeInt(includeAll ? 1 : 0);
      binder.transact(3, data,
          reply, 0);
      reply.readException();
      // A list written as null on the service side comes back as null here, not as an empty list.
      result = reply.createStringArrayList();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public List getBubbleIdList(String group, boolean includeAll) throws RemoteException {
    List result = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeInt(includeAll ? 1 : 0);
      // Code 1 is the group-wide listing, while code 3 above also filters by groupId.
      binder.transact(1, data,
              reply, 0);
      reply.readException();
      result = reply.createStringArrayList();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public void updateMessages(String group, String bubbleId,
      int status) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(bubbleId);
      data.writeInt(status);
      // Code 6 has no return value, so only the exception marker is read from the reply.
      binder.transact(6, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void addBubble(String group, String bubbleId, String groupId, long createTime,
                        String userData, int status) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      // Six values follow in this order: group, bubbleId, groupId, createTime, userData, status,
      // and case 5 in the stub reads them in the same sequence.
      data.writeString(group);
      data.writeString(bubbleId);
      data.writeString(groupId);
      data.writeLong(createTime);
      data.writeString(userData);
      data.writeInt(status);
      binder.transact(5,
          data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getUserData(String group, String bubbleId) throws RemoteException {
    String result = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(bubbleId);
      // Code 8 returns the bubble's stored user data, or null when the service finds no such
      // bubble.
      binder.transact(8,
          data, reply, 0);
      reply.readException();
      result = reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public void removeAllBubbles(String group) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      // Code 10 sends only the group name, and the reply holds nothing beyond the exception
      // marker.
      binder.transact(10, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getBubbleStatus(String group, String bubbleId) throws RemoteException {
    int result = 0;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      data.writeString(bubbleId);
      // Code 7 returns the status int, and the service side reports 0 for a bubble it cannot find.
      binder.transact(7, data, reply, 0);
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public String getPluginData(String group) throws RemoteException {
    String result = null;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      // Code 12 reads the group's plugin data string, and code 11 below writes it.
      binder.transact(12, data, reply, 0);
      reply.readException();
      result = reply.readString();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

  @Override
  public void savePluginData(String group, String data0) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.elrilor.garrivan.IGarrivanSDKService");
      data.writeString(group);
      // The plugin text follows the group name, matching the two reads that case 11 in the stub
      // passes to savePluginData.
      data.writeString(data0);
      binder.transact(11, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
