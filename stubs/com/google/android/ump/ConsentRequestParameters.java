// Stand-in for the consent SDK's ConsentRequestParameters: the stand-in needs no parameters.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
