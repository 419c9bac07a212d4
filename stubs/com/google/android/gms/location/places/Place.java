// Stand-in for com.google.android.gms.location.places.Place (Play services Places, the old
// PlaceAutocomplete API), which is not available to this build. Only the name is used.
package com.google.android.gms.location.places;

/**
 * Gives only the name; the library's Place also gives id, address and location.
 */
public interface Place {

    CharSequence getName();
}
