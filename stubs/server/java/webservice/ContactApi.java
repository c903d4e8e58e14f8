/*
 * Stand-in web service: contacts and contact groups (profile/).
 */
package webservice;

import static webservice.WebService.*;

class ContactApi {

    static void register(WebService ws) {
    }
}
