/*
 * Stand-in for the Gameworks ad host's reward listener: told the reward ("name:amount") a rewarded
 * video granted.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADRewardListener {
    void onADRewardSuccess(String reward);
}
