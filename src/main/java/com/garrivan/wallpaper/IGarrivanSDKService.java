/*
 * Declares the twelve operations of the bubble service that cross process boundaries: counting,
 * listing and finding bubbles by group and groupId, adding bubbles and updating or reading their
 * status and user data, dismissing a whole group, and reading or saving per-group plugin data. The
 * stub and proxy in this package implement it with binder transaction codes 1 to 12.
 */
package com.garrivan.wallpaper;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IGarrivanSDKService extends IInterface {

    public abstract int getBubbleCount(String group) throws RemoteException;

    public abstract int getBubbleCountFor(String group, String groupId) throws RemoteException;
    
    public abstract String findOldestBubbleId(String group, String groupId, long createdBefore)
            throws RemoteException;
    
    public abstract List getBubbleIds(String group, String groupId, boolean includeAll) throws RemoteException;
    
    public abstract List getBubbleIdList(String group, boolean includeAll) throws RemoteException;
    
    public abstract void updateMessages(String group, String bubbleId, int status) throws RemoteException;
    
    public abstract void addBubble(String group, String bubbleId, String groupId, long createTime, String userData, int status) throws RemoteException;

    public abstract String getUserData(String group,
            String bubbleId)
            throws RemoteException;
    
    public abstract void removeAllBubbles(String group) throws RemoteException;
    
    /**
     * The service-side implementation returns 0 when no bubble with this id exists in the group.
     */
    public abstract int getBubbleStatus(String group, String bubbleId)
            throws RemoteException;
    
    public abstract String getPluginData(String group)
            throws RemoteException;
    
    public abstract void savePluginData(String group, String data)
            throws RemoteException;

}
