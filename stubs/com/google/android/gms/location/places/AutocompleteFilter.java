// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Play services Places,
// the old PlaceAutocomplete API), which is not available to this build. Keeps the country and the
// type filter the app builds for the city picker.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    private final String country;

    private final int typeFilter;

    private AutocompleteFilter(String country, int typeFilter) {
        this.country = country;
        this.typeFilter = typeFilter;
    }

    public String getCountry() {
        return country;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {

        private String country;

        private int typeFilter;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country, typeFilter);
        }
    }
}
