/*
 * Stand-in web service: the profile tab, classes, organisations and identities (profile/, system/).
 */
package webservice;

import static webservice.WebService.*;

class ProfileApi {

    static void register(WebService ws) {
    }
}
