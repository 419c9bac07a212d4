// Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete (Play services Places,
// the old autocomplete widget), which is not available to this build.
// IntentBuilder.build() gives an Intent with action ACTION_PICK_PLACE (stand-in only) carrying the
// mode, country and type filter as extras; no activity of this app or of Play services answers it.
// The result side reads the stand-in extras EXTRA_PLACE_NAME (the chosen place's name) and
// EXTRA_STATUS_CODE from the result Intent, so a run can answer the request with its own result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;

/**
 * getPlace makes a Place from the name extra alone, while the library's getPlace reads a full
 * place from the result. A missing name extra gives null.
 */
public class PlaceAutocomplete {

    /** Stand-in only: action of the Intent that IntentBuilder builds. */
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /** Stand-in only: extras of the request Intent. */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_COUNTRY = "country";
    public static final String EXTRA_TYPE_FILTER = "type_filter";

    /** Stand-in only: extras read from the result Intent. */
    public static final String EXTRA_PLACE_NAME = "place_name";
    public static final String EXTRA_STATUS_CODE = "status_code";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent == null ? null : intent.getStringExtra(EXTRA_PLACE_NAME);
        if (name == null) {
            return null;
        }
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        int code = intent == null ? CommonStatusCodes.ERROR : intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR);
        return new Status(code);
    }

    public static class IntentBuilder {

        private final int mode;

        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Never throws the declared exceptions here; the library's build throws them when Play
         * services is missing or needs repair.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.putExtra(EXTRA_MODE, mode);
            if (filter != null) {
                intent.putExtra(EXTRA_COUNTRY, filter.getCountry());
                intent.putExtra(EXTRA_TYPE_FILTER, filter.getTypeFilter());
            }
            return intent;
        }
    }
}
