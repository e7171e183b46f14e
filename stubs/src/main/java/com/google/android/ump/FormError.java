// Stand-in for the User Messaging Platform consent SDK (not rebuilt here): consent is not required and ads may be requested.
package com.google.android.ump;

public class FormError {
    public int getErrorCode() {
        return 0;
    }

    public String getMessage() {
        return "";
    }
}
