// Stand-in for the Google AdMob SDK (legacy com.google.ads): the common type of every ad it reports on.
package com.google.ads;

/**
 * An ad that listener calls refer to; callers compare it by identity.
 */
public interface Ad {
}
