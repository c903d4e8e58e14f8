/*
 * Stand-in web service: attendance sign-in (sign/).
 */
package webservice;

import static webservice.WebService.*;

class SignApi {

    static void register(WebService ws) {
    }
}
