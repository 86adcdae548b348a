/*
 * Holds only a protected reference to the WorldCupCricket activity.
 */
package com.pririvan.cricketworldcup;

public class IGPromotion {
	
	protected WorldCupCricket cricketActivity;

}
