/*
 * Stand-in web service: coordination (coor/).
 */
package webservice;

import static webservice.WebService.*;

class CoorApi {

    static void register(WebService ws) {
    }
}
