/*
 * Stand-in for the Gameworks ad host's event-track listener, which the host hands to a plug-in.
 * No plug-in here calls back on it, so it declares no members.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksAdEventTrackListener {
}
