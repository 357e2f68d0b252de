/*
 * A list of rewards that sums their coin strings as ints.
 */
package com.jalritec.model;

import java.util.ArrayList;

public class RewardsBean extends ArrayList<RewardBean>{
	public int getTotalRewardCoins(){
		int result = 0;
		for(int i = 0; i < size(); i++){
			RewardBean rewardBean = get(i);
			String coin = rewardBean.coin;
			try{
				// A null or unparseable coin throws, is logged and is skipped, so "5", "x", "10"
				// total 15.
				result += Integer.valueOf(coin);
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		return result;
	}
}
