/*
 * Declares one callback method that receives an event type string to forward.
 */
package com.applovin.mediation.unity;

public interface UnityAdCallbacks
{
    public void forwardEventInThreads(String eventType);
}
