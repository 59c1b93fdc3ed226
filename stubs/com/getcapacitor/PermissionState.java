// Stand-in for the Capacitor bridge (com.getcapacitor): the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
