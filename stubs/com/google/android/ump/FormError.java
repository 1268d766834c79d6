// Stand-in for the consent SDK's FormError: the stand-in never fails, so it carries nothing.
package com.google.android.ump;

public class FormError {
}
