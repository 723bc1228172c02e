/*
 * Looks up string resources by name within the package that owns a known library string.
 */
package quameto;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;

/**
 * A class to look up string by name.
 */
public class ResourceStringLookup {

    private final Resources resources;
    private final String packageName;

    public ResourceStringLookup(Context context) {
        Preconditions.checkNotNull(context);
        this.resources = context.getResources();
        // Name lookups are scoped to the package that owns this library string.
        this.packageName = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }

    public String getStringByName(String name) {
        int id = resources.getIdentifier(name, "string", packageName);
        // An id of 0 means no string of that name exists there, and the caller gets null.
        if (id == 0) {
            return null;
        } else {
            return resources.getString(id);
        }
    }
}
