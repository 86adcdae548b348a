/*
 * Callback for message receivers, each message given as a type code and data.
 */
package com.pririvan.cricketworldcup;

public interface IObserver {

	public void notify(int msgType, Object msgData);

}
