/*
 * Stand-in web service: orders and payment (pay/).
 */
package webservice;

import static webservice.WebService.*;

class PayApi {

    static void register(WebService ws) {
    }
}
