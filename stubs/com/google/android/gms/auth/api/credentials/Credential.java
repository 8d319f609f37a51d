// Stand-in for Google Play services' Smart Lock Credential (not served by any registry): an account id
// with its account type, display name and picture, passed in Intents under EXTRA_KEY (Parcelable).
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only an id, account type, display name and picture URI, written to a Parcel as four
 * strings that createFromParcel reads back in the same order; unlike the library's Credential, it
 * has no password or ID tokens.
 */
public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String accountType;
    private final String name;
    private final Uri profilePictureUri;

    private Credential(String id, String accountType, String name, Uri profilePictureUri) {
        this.id = id;
        this.accountType = accountType;
        this.name = name;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() {
        return id;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accountType);
        dest.writeString(name);
        dest.writeString(profilePictureUri == null ? null : profilePictureUri.toString());
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            String id = in.readString();
            String accountType = in.readString();
            String name = in.readString();
            String uri = in.readString();
            return new Credential(id, accountType, name, uri == null ? null : Uri.parse(uri));
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String id;
        private String accountType;
        private String name;
        private Uri profilePictureUri;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setAccountType(String accountType) {
            this.accountType = accountType;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setProfilePictureUri(Uri profilePictureUri) {
            this.profilePictureUri = profilePictureUri;
            return this;
        }

        public Credential build() {
            return new Credential(id, accountType, name, profilePictureUri);
        }
    }
}
