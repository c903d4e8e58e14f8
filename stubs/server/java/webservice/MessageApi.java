/*
 * Stand-in web service: messages and system messages (message/).
 */
package webservice;

import static webservice.WebService.*;

class MessageApi {

    static void register(WebService ws) {
    }
}
