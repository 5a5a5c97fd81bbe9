/*
 * Service-side base for the bubble service's binder interface, which registers itself under the
 * interface descriptor when it is constructed. onTransact decodes each incoming transaction code,
 * checks the interface token, reads the arguments in the order that the proxy writes them, calls
 * the matching abstract method, and writes the exception marker followed by any result.
 * asInterface gives callers either the local object or a proxy that uses the same codes.
 */
package com.garrivan.wallpaper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class GarrivanSdkServiceStub extends Binder implements
    IGarrivanSDKService {

  public GarrivanSdkServiceStub() {
    // Registering the descriptor lets queryLocalInterface return this object to callers in the
    // same process, so they skip parceling.
    attachInterface(this, "com.elrilor.garrivan.IGarrivanSDKService");
  }

  /**
   * Cast an IBinder object into an IGarrivanSDKService interface, generating a
   * proxy if needed.
   */
  public static IGarrivanSDKService asInterface(IBinder obj) {
    // A null binder yields a null interface instead of a proxy around nothing.
    if (obj == null) {
      return null;
    }
    IInterface iin = obj.queryLocalInterface("com.elrilor.garrivan.IGarrivanSDKService");

    // A same-process binder is returned directly, and calls on it run without parcels or
    // transactions.
    if ((iin != null) && (iin instanceof IGarrivanSDKService)) {

    return (IGarrivanSDKService) iin;
      }
    // For a binder in another process, calls are wrapped in a new proxy each time this is called.
    return new GarrivanSdkServiceProxy(obj);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
    // Answers the framework's descriptor query with the same string used for the token checks
    // below.
    case INTERFACE_TRANSACTION: {
      reply.writeString("com.elrilor.garrivan.IGarrivanSDKService");
      return true;
    }

      case 1: {
          // Throws SecurityException when the request's token differs from this descriptor, so no
          // arguments are read from a foreign request.
          data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
          String arg0 = data.readString();
          // Any non-zero int counts as true, so the proxy's 1 or 0 decodes as expected.
          boolean arg1 = (0 != data.readInt());
          List result = getBubbleIdList(arg0, arg1);
          // The no-exception marker goes before the result because the proxy calls readException
          // before it reads the value.
          reply.writeNoException();
          reply.writeStringList(result);
          return true;
      }
      case 2: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String arg0 = data.readString();
      int result = getBubbleCount(arg0);
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    }

      case 3: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String arg0 = data.readString();
      String arg1 = data.readString();
      boolean arg2 = (0 != data.readInt());
      List result = getBubbleIds(arg0, arg1, arg2);
      reply.writeNoException();
      reply.writeStringList(result);
      return true;
    }

      case 4: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String arg0 = data.readString();
      String arg1 = data.readString();
      int result = getBubbleCountFor(arg0, arg1);
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    }

    case 5: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      // Java evaluates arguments left to right, so the six reads consume group, bubbleId, groupId,
      // createTime, userData and status in the order that the proxy wrote them.
      addBubble(data.readString(), data.readString(), data.readString(),
          data.readLong(), data.readString(), data.readInt());
      reply.writeNoException();
      return true;
    }

    case 6: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      updateMessages(data.readString(), data.readString(), data.readInt());
      reply.writeNoException();
      return true;
    }

    case 7: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String arg0 = data.readString();
      String arg1 = data.readString();
      int result = getBubbleStatus(arg0, arg1);
      reply.writeNoException();
      reply.writeInt(result);
      return true;
    }

    case 8: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String arg0 = data.readString();
      // group is read into arg0 before bubbleId is read inline, which keeps the two strings in
      // parcel order.
      String result = getUserData(arg0, data.readString());
      reply.writeNoException();
      reply.writeString(result);
      return true;
    }

      case 9: {
          data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
          String result = findOldestBubbleId(data.readString(),
                  data.readString(), data.readLong());
          reply.writeNoException();
          reply.writeString(result);
          return true;
      }
      
    case 10: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      removeAllBubbles(data.readString());
      reply.writeNoException();
      return true;
    }

    case 11: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      savePluginData(data.readString(), data.readString());
      reply.writeNoException();
      return true;
    }

    case 12: {
      data.enforceInterface("com.elrilor.garrivan.IGarrivanSDKService");
      String result = getPluginData(data.readString());
      reply.writeNoException();
      reply.writeString(result);
      return true;
    }

    }
    // Unknown codes fall through to Binder's default handling.
    return super.onTransact(code, data, reply, flags);
  }
}
