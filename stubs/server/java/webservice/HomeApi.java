/*
 * Stand-in web service: the home tab, apps, documents, settings, favourites and the user's own info (application/, docs/, system/).
 */
package webservice;

import static webservice.WebService.*;

class HomeApi {

    static void register(WebService ws) {
    }
}
