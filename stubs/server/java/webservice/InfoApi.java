/*
 * Stand-in web service: news and notices (info/, notice/).
 */
package webservice;

import static webservice.WebService.*;

class InfoApi {

    static void register(WebService ws) {
    }
}
