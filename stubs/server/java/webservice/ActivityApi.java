/*
 * Stand-in web service: campus activities (activity/).
 */
package webservice;

import static webservice.WebService.*;

class ActivityApi {

    static void register(WebService ws) {
    }
}
