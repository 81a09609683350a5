/* Stand-in for the AdMob SDK (com.google.ads), which cannot be had here: no ad is ever served. */
package com.google.ads;

public interface Ad {
}
