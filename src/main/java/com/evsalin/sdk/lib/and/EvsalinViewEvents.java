/*
 * Contract for views that release their playback resources on cleanup.
 */
package com.evsalin.sdk.lib.and;

public interface  EvsalinViewEvents
{
  public void vEvsalinCleanup();   
}
